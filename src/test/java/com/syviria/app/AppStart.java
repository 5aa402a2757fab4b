package com.syviria.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of starting the app, with Robolectric as Android: the manifest's launcher, or
 * MainActivity by a link, as the system starts them; the activities that they start in turn; the
 * main looper kept running for a while; then the toasts and dialogs shown, and a screenshot.
 * mvn -B test -Dtest=AppStart [-Dlink=elc8join://127.0.0.1/7000/anna/anna1/1] [-Dseconds=5] [-Dshot=target/screen.png]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		String link = System.getProperty("link", "");
		Intent intent;
		if (link.isEmpty()) {
			intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.syviria.app");
		} else {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		}
		Activity activity = launch(intent);
		long end = System.currentTimeMillis() + 1000L * Integer.parseInt(System.getProperty("seconds", "5"));
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null) {
				Activity started = launch(next);
				if (started != null) activity = started;
			}
			Thread.sleep(20);
		}
		for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
			System.out.println("TOAST: " + ReflectionHelpers.getField(shadowOf(toast), "text"));
		}
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			TextView message = dialog.findViewById(android.R.id.message);
			System.out.println("DIALOG: " + (message != null ? message.getText() : dialog));
		}
		View root = activity.getWindow().getDecorView().getRootView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		String shot = System.getProperty("shot", "target/screen.png");
		try (FileOutputStream out = new FileOutputStream(shot)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("SCREENSHOT: " + shot + " of " + activity.getClass().getSimpleName());
	}

	/** Starts the activity that the intent resolves to in the app, or none. */
	@SuppressWarnings("unchecked")
	private static Activity launch(Intent intent) throws ClassNotFoundException {
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		String name = intent.getComponent() != null ? intent.getComponent().getClassName()
				: info != null ? info.activityInfo.name : null;
		if (name == null) return null;
		System.out.println("START: " + name + " " + intent);
		return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name), intent).setup().get();
	}
}
