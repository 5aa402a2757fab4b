/*
 * When run, shows a toast of the given message and duration at the bottom centre, 20 pixels up.
 * Being a Runnable, it can be posted to the UI thread from other threads.
 */
package com.syviria.app;

import android.app.Activity;
import android.view.Gravity;
import android.widget.Toast;

public class RunnableToast implements Runnable {
	
	Activity activity;
	int bgColor;
	String message="";
	int duration;
	public RunnableToast(Activity _activity, String _message, int _duration, int _bgColor){
		activity = _activity;
		message = _message;
		duration = _duration;
		bgColor = _bgColor;
	}
	@Override
	public void run() {
		final Toast toast = Toast.makeText(activity, message, duration);
		
		toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,0,20);
		toast.setDuration(duration);
	
		toast.show();
	}

}
