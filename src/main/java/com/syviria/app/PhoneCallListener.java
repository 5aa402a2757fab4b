/*
 * Mutes the MainActivity when a call starts ringing and unmutes it when the phone returns to idle.
 * The off-hook state changes nothing, so the mute lasts through the call.
 */
package com.syviria.app;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class PhoneCallListener extends PhoneStateListener {

    private MainActivity activity;

    public PhoneCallListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                // no call: unmute
                activity.Mute(false);
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                // incoming call: mute
            	activity.Mute(true);
                break;
        }
    }
}
