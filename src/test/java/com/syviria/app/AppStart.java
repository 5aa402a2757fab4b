/*
 * Runs a single Robolectric test that fakes the device, launches the app, and then advances the
 * main looper in step with real time, launching each activity the app asks for along the way. The
 * link, the run length and the screenshot path come from system properties. Results are printed to
 * standard output as START, TOAST, DIALOG and SCREENSHOT lines.
 */
package com.syviria.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Looper;
import android.util.Size;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of starting the app, with Robolectric as Android: the manifest's launcher, or
 * MainActivity by a link, as the system starts them; the activities that they start in turn; the
 * main looper kept running for a while, its clock following the time that passes; then the toasts and dialogs shown, and a screenshot.
 * mvn -B test -Dtest=AppStart [-Dlink=elc8join://127.0.0.1/7000/anna/anna1/1] [-Dseconds=5] [-Dshot=target/screen.png]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		// the device: two cameras, a microphone that hears a tone, and the user's yes to both
		cameras(2);
		ShadowAudioRecord.setSource(tone(440));
		// Granted up front, so the app's permission checks pass without a prompt.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
		String link = System.getProperty("link", "");
		Intent intent;
		if (link.isEmpty()) {
			// With no link, the launcher intent is limited to the app's package.
			intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.syviria.app");
		} else {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		}
		Activity activity = launch(intent);
		// seconds defaults to 5, so the loop runs for 5000 ms of real time.
		long now = System.currentTimeMillis(), end = now + 1000L * Integer.parseInt(System.getProperty("seconds", "5"));
		while (now < end) {
			Thread.sleep(20);
			// Moves the looper's clock forward by the real time since the last pass, so posted
			// delays fire after the time they ask for.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(System.currentTimeMillis() - now));
			now = System.currentTimeMillis();
			// Robolectric does not run the activities the app starts, so each one is launched here
			// and becomes the one in the screenshot.
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null) {
				Activity started = launch(next);
				if (started != null) activity = started;
			}
		}
		for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
			// The toast's text is read from a field of its shadow by reflection.
			System.out.println("TOAST: " + ReflectionHelpers.getField(shadowOf(toast), "text"));
		}
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			TextView message = dialog.findViewById(android.R.id.message);
			// Falls back to the dialog's own string when it has no standard message view.
			System.out.println("DIALOG: " + (message != null ? message.getText() : dialog));
		}
		View root = activity.getWindow().getDecorView().getRootView();
		// At least 1x1, because a bitmap cannot have a zero dimension and the view may not have
		// been laid out.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		String shot = System.getProperty("shot", "target/screen.png");
		try (FileOutputStream out = new FileOutputStream(shot)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("SCREENSHOT: " + shot + " of " + activity.getClass().getSimpleName());
	}

	/** The device's cameras, as camera2 describes them: "0" back, "1" front. */
	static void cameras(int n) {
		CameraManager m = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
		for (int i = 0; i < n; i++) {
			CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
			// Camera 0 faces back and every later camera faces front, with sensor orientations of
			// 90 and 270.
			shadowOf(c).set(CameraCharacteristics.LENS_FACING, i == 0 ? CameraCharacteristics.LENS_FACING_BACK : CameraCharacteristics.LENS_FACING_FRONT);
			shadowOf(c).set(CameraCharacteristics.SENSOR_ORIENTATION, i == 0 ? 90 : 270);
			// Each camera offers one 320x240 output size.
			shadowOf(c).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
				StreamConfigurationMapBuilder.newBuilder().addOutputSize(new Size(320, 240)).build());
			shadowOf(m).addCamera("" + i, c);
		}
	}

	/** The device's microphone: a tone of hz as 16-bit PCM at 16 kHz, faster than real time. */
	static ShadowAudioRecord.AudioRecordSource tone(int hz) {
		return new ShadowAudioRecord.AudioRecordSource() {
			// A running sample index, so the tone continues across reads without jumping.
			long sample;

			@Override
			public int readInByteArray(byte[] b, int off, int size, boolean blocking) {
				// i + 1 < off + size leaves an odd trailing byte unwritten; samples are
				// little-endian, low byte first.
				for (int i = off; i + 1 < off + size; i += 2) {
					// The amplitude is 8000; at 440 Hz one cycle takes 16000/440, about 36
					// samples.
					short v = (short) (8000 * Math.sin(2 * Math.PI * hz * sample++ / 16000));
					b[i] = (byte) v;
					b[i + 1] = (byte) (v >> 8);
				}
				// Each read blocks for 100 ms whatever its size, and reports every requested byte
				// as read.
				try { Thread.sleep(100); } catch (InterruptedException e) { }
				return size;
			}
		};
	}

	/** Starts the activity that the intent resolves to in the app, or none. */
	@SuppressWarnings("unchecked")
	private static Activity launch(Intent intent) throws ClassNotFoundException {
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		// An explicit component takes priority; otherwise the package manager's resolution names
		// the class.
		String name = intent.getComponent() != null ? intent.getComponent().getClassName()
				: info != null ? info.activityInfo.name : null;
		// An intent that resolves to nothing returns null, so the caller keeps its current
		// activity.
		if (name == null) return null;
		System.out.println("START: " + name + " " + intent);
		// setup() runs create, start, postCreate, resume and visible, so the activity is on
		// screen.
		return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name), intent).setup().get();
	}
}
