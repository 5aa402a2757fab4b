/*
 * Records a short lesson through the stub server and plays it back in the app. A teacher peer
 * starts the recorder, puts a rectangle on board 1, waits a second, says "hello" and stops the
 * recorder. The app then opens the recording file over HTTP. The test pauses before the chat is
 * reached, checks that playback time stands still, seeks back to the start and plays to the end,
 * expecting the board object and the chat line to each appear exactly once.
 */
package com.syviria.app;

import static com.syviria.app.Classroom.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import CommonTypes.TRecorderConfiguration;

import adapters.SyviriaSlider;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.HttpService;

/** Job 20 of PROJECT.md: a recording made by the stub's recorder, played from an el8http link. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest extends LiveClass {

	@Test
	public void job20_playback_boardAndChat_pause_seek_completed() throws Exception {
		HttpService http = new HttpService(s, 0);
		http.start();
		p = peer("teacher", "teach", 1);
		TRecorderConfiguration rc = new TRecorderConfiguration();
		rc.DisplayName = "lesson";
		// Each send is followed by got on the same id, so the next step starts only after the
		// server has answered.
		p.send(96, bytes(rc::writeToStream));
		got(p, 96);
		p.send(158, bytes(o -> {
			for (int v : new int[] { p.uid(), 0, 1, 1 }) o.writeInt(v); // header: user, update type, board, local index
			o.writeBoolean(false);
			o.writeInt(0);
			for (int v : new int[] { 1, p.uid(), 12, 10, 10, 90, 60 }) o.writeInt(v); // a rectangle
			o.writeBoolean(true);
			o.writeInt(2);
			o.write(new byte[51]); // no text, font, colours or flags
		}));
		Thread.sleep(1000); // a second in the recording to pause in
		p.send(130, text(p.uid(), 0, 0, "hello"));
		p.send(97, new byte[0]);
		got(p, 97);
		// The recorder leaves its file in the server's recordings folder, and the first file
		// listed is the one played.
		File rec = s.recordingsDir().listFiles()[0];

		a = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW,
			Uri.parse("el8http://127.0.0.1:" + http.port() + "/recordings/" + rec.getName()))).setup().get();
		ViewGroup main = a.findViewById(R.id.flMain);
		SyviriaSlider slider = null;
		for (int i = 0; i < main.getChildCount(); i++)
			if (main.getChildAt(i) instanceof SyviriaSlider) slider = (SyviriaSlider) main.getChildAt(i);
		// A final copy for the lambdas below, since slider is reassigned inside the loop.
		SyviriaSlider bar = slider;
		ListView chat = a.findViewById(R.id.lvTextChat);
		waitFor(() -> a.currentCanvas != null && WhiteboardJobsTest.shapes(a.currentCanvas) == 1);
		assertEquals(1, a.currentCanvas.Index);
		// The whole file has been downloaded by the time the board check passes, so the download
		// mark sits at the end of the bar.
		assertEquals(bar.getMaxValue(), bar.getCurrentDownloadValue(), 0);

		a.findViewById(R.id.btnPlayPause).performClick();
		waitFor(() -> !bar.isThumbActive());
		float held = bar.getCurrentProgressValue();
		assertTrue(held < bar.getMaxValue() / 2); // the board comes at the start of the recording's time, the chat a second later
		// Runs the main looper for 1.3 s in 20 ms steps, longer than the one-second gap before the
		// chat, so a paused player that kept going would have shown the chat line.
		long end = System.currentTimeMillis() + 1300;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertEquals(held, bar.getCurrentProgressValue(), 0);
		assertEquals(0, chat.getAdapter().getCount());

		a.onThumbMoved(0, 0); // back to the start
		waitFor(() -> bar.getCurrentProgressValue() == 0);
		a.findViewById(R.id.btnPlayPause).performClick();
		waitFor(() -> !bar.isThumbActive() && bar.getCurrentProgressValue() == bar.getMaxValue());
		assertEquals(1, chat.getAdapter().getCount());
		assertTrue(chat().contains("hello"));
		// Playing again from the start still leaves one shape, so replaying the board command does
		// not add a second copy.
		assertEquals(1, WhiteboardJobsTest.shapes(a.currentCanvas));
		http.stop();
	}
}
