/*
 * Sets up what the tests share: the stub classroom server, and MainActivity joined to it through
 * an elc8join link. server() must run before join(), which needs the stub's port. join() and every
 * test wait through waitFor, which runs Robolectric's paused main looper while background socket
 * threads make progress.
 */
package com.syviria.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubs.ClassroomServer;

/** Shared test helper: the stub classroom server and the app joining it by link. */
public class Classroom {

	/** A started stub (free port) with stubs/accounts.txt and a temp recordings dir. */
	static ClassroomServer server() {
		try {
			// Each server gets a fresh temporary recordings folder, so recordings never carry over
			// between tests.
			File rec = Files.createTempDirectory("recordings").toFile();
			// Port 0 lets the system pick a free port, which s.port() reports afterwards.
			ClassroomServer s = new ClassroomServer(0, new File("stubs/accounts.txt"), rec);
			s.start();
			return s;
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/** MainActivity opened by an elc8join link, once it is in the room and has its user list (the microphone request dismissed). */
	static MainActivity join(ClassroomServer s, String user, String password, int room) {
		MainActivity a = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW,
			Uri.parse("elc8join://127.0.0.1/" + s.port() + "/" + user + "/" + password + "/" + room)))
			.setup().get();
		// Setup only starts the join, so the wait lasts until the app reports the room and its own
		// user entry.
		waitFor(() -> a.app.dm.RoomId == room && a.app.dm.getMe() != null);
		ShadowActivity sa = shadowOf(a);
		if (sa.getLastRequestedPermission() != null) { // the user dismisses the microphone request
			sa.getNextStartedActivityForResult();
			// Delivers a permission result with no grant, as if the user closed the microphone
			// request.
			ReflectionHelpers.callInstanceMethod(Activity.class, a, "dispatchRequestPermissionsResult",
				ClassParameter.from(int.class, sa.getLastRequestedPermission().requestCode), ClassParameter.from(Intent.class, null));
		}
		return a;
	}

	/** Runs the paused main looper until cond holds; fails after about 10 s. */
	static void waitFor(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Posted main-thread work runs only when the looper is idled, so each check first
			// drains it.
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("condition not met within 10 s");
			try {
				// The 20 ms pause gives socket threads time to deliver before the next check.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
