/*
 * Checks that a screen shared by another user reaches the app. The teacher peer streams a 90 by 60
 * test image until three sample pixels on the app's paint surface match it. It then grants remote
 * control and finally stops sharing, which must close the view.
 */
package com.syviria.app;

import static com.syviria.app.Classroom.waitFor;

import java.awt.image.BufferedImage;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.ScreenSharePeer;

/** Job 13: another user's shared screen shows in the app-share view; remote control status. */
@RunWith(RobolectricTestRunner.class)
public class ScreenShareTest extends LiveClass {

	@Test
	public void sharedScreenShowsInTheAppShareView() throws Exception {
		a = Classroom.join(s, "anna", "anna1", 1);
		p = peer("teacher", "teach", 1);
		BufferedImage image = ScreenSharePeer.testPattern(90, 60);
		ScreenSharePeer sharer = new ScreenSharePeer(p, image);
		// After start, frame also pushes one more frame on every waitFor poll and always returns
		// true, so the pixel checks are retried against fresh frames.
		sharer.start();
		// yellow and red (a swap of red and blue would show), and the grey at the end of the last row's last piece;
		// frames come again as from a desktop sharer (a frame before the view's Init is painted over)
		waitFor(() -> frame(sharer) && a.assView != null && a.assView.assPaintSurface.getPixel(12, 0) == image.getRGB(12, 0)
			&& a.assView.assPaintSurface.getPixel(60, 30) == image.getRGB(60, 30)
			&& a.assView.assPaintSurface.getPixel(89, 59) == image.getRGB(89, 59));
		// The view's ControlStatus follows the value sent for the app's user id.
		sharer.control(a.app.dm.UID, 1);
		waitFor(() -> a.assView.ControlStatus == 1);
		sharer.stop();
		waitFor(() -> a.assView == null);
	}

	/**
	 * Wraps the checked IOException so the method can be called inside a waitFor lambda.
	 */
	static boolean frame(ScreenSharePeer sharer) {
		try {
			sharer.sendFrame();
			return true;
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}
}
