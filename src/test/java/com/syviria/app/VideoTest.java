/*
 * Camera and video tests. The app joins as the teacher with a given number of cameras, and anna
 * joins as a peer; in one test she also opens a raw video connection that sends frames the way the
 * app's VideoConnector does. The tests check the commands the room gets when the camera starts and
 * stops, including when the screen is destroyed or the server is lost. They also check that a
 * watched user's frames reach a registered decoder, and that tapping the preview switches cameras.
 */
package com.syviria.app;

import static com.syviria.app.Classroom.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import CommonTypes.LEDataInputStream;
import CommonTypes.LEDataOutputStream;
import CommonTypes.TCommand;
import CommonTypes.TSimpleLogin;
import CommonTypes.constants;
import SocketCommunication.SocketConnector;

import android.Manifest;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.IOException;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

/** Job 15: sending my camera, watching another user's video. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest extends LiveClass {

	@Test
	public void cameraButtonSendsMyVideoToTheRoom() throws Exception {
		ToggleButton cam = camera(1);
		p = peer("anna", "anna1", 1);
		cam.performClick();
		// Starting the camera sends 107 to the room, stamped with the app's uid; stopping it sends
		// 108.
		assertEquals(a.app.dm.UID, got(p, 107).header.UserID);
		waitFor(() -> a.app.dm.getMe().getStatusPack().Video_Status == constants.camBroadcasting);
		cam.performClick();
		assertEquals(a.app.dm.UID, got(p, 108).header.UserID);
		cam.performClick(); // on again, then the screen closes: the camera stops too
		assertEquals(a.app.dm.UID, got(p, 107).header.UserID);
		// Destroying the activity while the camera is on must send 108 as well.
		InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(a);
		assertEquals(a.app.dm.UID, got(p, 108).header.UserID);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, a.numberOfReconnectAttempts); // a closed screen does not reconnect
	}

	@Test
	public void lostServerStopsACameraWithoutItsPreview() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		// Unlike camera(n), this test never calls setSurfaceTexture, so the preview never gets a
		// texture.
		AppStart.cameras(1);
		a = Classroom.join(s, "teacher", "teach", 1);
		ToggleButton cam = a.findViewById(R.id.btnMyCam);
		waitFor(cam::isEnabled);
		cam.performClick(); // the preview has no texture yet: the camera opens without a capture session
		waitFor(() -> a.cameraDevice != null);
		s.stop();
		waitFor(() -> a.findViewById(R.id.pnlReconnect).getVisibility() == View.VISIBLE);
		// When the reconnect panel shows, the preview of a camera without a session is hidden, not
		// removed.
		assertEquals(View.INVISIBLE, a.findViewById(R.id.camera_preview).getVisibility());
	}

	@Test
	public void watchingAUserDecodesTheirFrames() throws Exception {
		List<String> decoded = new CopyOnWriteArrayList<>();
		// Replaces the H.264 decoder. Each input buffer is recorded as a string and copied to the
		// output unchanged, so the test can see the order in which frames were fed.
		ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> {
			byte[] b = new byte[in.remaining()];
			in.get(b);
			decoded.add(new String(b));
			out.put(b);
		}));
		a = Classroom.join(s, "teacher", "teach", 1);
		drawn(a.getWindow().getDecorView());
		ToggleButton cam = a.findViewById(R.id.btnMyCam); // no camera permission yet: the button asks for it
		waitFor(cam::isEnabled);
		cam.performClick();
		// Without the permission, the click asks for CAMERA instead of opening a camera.
		assertEquals(Manifest.permission.CAMERA, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
		p = peer("anna", "anna1", 1);
		// A second socket for anna beside her peer connection; try-with-resources closes it when
		// the test ends.
		try (Socket anna = new Socket("127.0.0.1", s.port())) {
			// anna's camera, as VideoConnector's sender speaks
			LEDataOutputStream o = new LEDataOutputStream(anna.getOutputStream());
			LEDataInputStream i = new LEDataInputStream(anna.getInputStream());
			// CheckVersion returns 0 on a matching video connection.
			assertEquals(0, SocketConnector.CheckVersion(o, i, constants.cConnectionType_Video));
			TSimpleLogin l = new TSimpleLogin();
			l.UID = p.uid(); l.Username = "anna"; l.Password = "anna1";
			l.writeToStream(o);
			o.writeShort(1);
			TCommand r = new TCommand();
			r.readFromStream(i);
			// A Result of 0 means the server accepted the video login.
			assertEquals(0, r.Result);
			TCommand h = new TCommand(106, p.uid(), 1);
			// DataSize 4 covers the single int written after the header.
			h.DataSize = 4;
			h.writeToStream(o);
			o.writeInt(0);
			// Sent before anyone watches; the assertion below expects it to be the first thing the
			// decoder receives.
			frame(o, 2, "config");

			waitFor(() -> userRow(p.uid()) != null);
			userMenu(p.uid(), R.id.pmUserList_GetLiveVideo);
			// A key frame is sent again on every poll until the decoder has seen one, so the test
			// does not depend on exactly when watching starts.
			waitFor(() -> { frame(o, 1, "key"); return decoded.contains("key"); });
			assertEquals("config", decoded.get(0));
			assertTrue(a.findViewById(R.id.playback_surfaceview).isShown());
		}
	}

	@Test
	public void tapOnThePreviewSwitchesCameras() throws Exception {
		camera(2).performClick();
		waitFor(() -> a.cameraDevice != null);
		assertEquals("1", a.cameraDevice.getId()); // the front camera first
		View preview = a.findViewById(R.id.camera_preview);
		// A down and an up at the same point count as a tap on the preview.
		preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		// After the tap, the app reopens the camera as device "0".
		waitFor(() -> a.cameraDevice.getId().equals("0"));
	}

	/**
	 * The teacher in room 1 with n cameras ("0" back, "1" front): the cam button. The preview's texture is given
	 * here: on a device the preview's first draw gives it before the camera opens, in Robolectric the camera opens at once.
	 */
	ToggleButton camera(int n) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		AppStart.cameras(n);
		a = Classroom.join(s, "teacher", "teach", 1);
		((TextureView) a.findViewById(R.id.camera_preview)).setSurfaceTexture(new SurfaceTexture(0));
		ToggleButton cam = a.findViewById(R.id.btnMyCam);
		waitFor(cam::isEnabled);
		return cam;
	}

	/** What a device's first draw of the window does and Robolectric does not: each shown TextureView gets its texture. */
	static void drawn(View v) {
		if (v instanceof TextureView && v.isShown()) ((TextureView) v).setSurfaceTexture(new SurfaceTexture(0));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) drawn(((ViewGroup) v).getChildAt(i));
	}

	/** A frame as VideoConnector sends it: flags, rotation, bytes. */
	static void frame(LEDataOutputStream o, int flags, String data) {
		try {
			TCommand f = new TCommand(111, 0, 1);
			// Eight bytes for the flags and rotation ints plus the data, e.g. 8 + 6 = 14 for
			// "config"; length() matches the byte count only for ASCII strings such as these.
			f.DataSize = 8 + data.length();
			f.writeToStream(o);
			o.writeInt(flags);
			o.writeInt(0);
			o.write(data.getBytes());
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}
}
