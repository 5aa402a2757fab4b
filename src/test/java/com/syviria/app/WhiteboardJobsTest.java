/*
 * Tests the whiteboard as the teacher, with anna connected as a peer, and checks both what the app
 * draws and the commands anna receives. PdfRenderer is shadowed so that presentations render two
 * blank 200 by 100 pages. Reflection helpers read a board's private shapes list and other fields,
 * and touch draws a board once to size it, then sends a four-event gesture. paint and at pick
 * apart paint object commands: the header holds user, update type, board and local index as ints,
 * then a one-byte flag and an object size, so the object itself starts at byte 21.
 */
package com.syviria.app;

import static com.syviria.app.Classroom.join;
import static com.syviria.app.Classroom.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import CommonTypes.LEDataInputStream;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowToast;

import stubs.Peer;
import whiteboard.AptConst;
import whiteboard.TActivePaintBox;

/** Jobs 7-10 of PROJECT.md: whiteboards, drawing, board management, presentations. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { WhiteboardJobsTest.TwoPagePdf.class, WhiteboardJobsTest.PdfPage.class })
public class WhiteboardJobsTest extends LiveClass {

	/** The host's PDF renderer (Robolectric has none): every PDF has two 200x100 pages. */
	@Implements(PdfRenderer.class)
	public static class TwoPagePdf {
		/**
		 * The real renderer is handed to every page so that the Page constructor receives the
		 * argument it expects.
		 */
		@RealObject PdfRenderer real;

		/**
		 * The file descriptor is ignored, so every PDF opens the same way.
		 */
		@Implementation protected void __constructor__(ParcelFileDescriptor input) { }
		@Implementation protected int getPageCount() { return 2; }
		@Implementation protected void close() { }

		@Implementation
		protected PdfRenderer.Page openPage(int index) {
			// Calls Page's own constructor by reflection; PdfPage below replaces its body, so
			// nothing native runs.
			return ReflectionHelpers.callConstructor(PdfRenderer.Page.class, ClassParameter.from(PdfRenderer.class, real),
				ClassParameter.from(int.class, index));
		}
	}

	@Implements(PdfRenderer.Page.class)
	public static class PdfPage {
		@Implementation protected void __constructor__(PdfRenderer r, int index) { }
		@Implementation protected int getWidth() { return 200; }
		@Implementation protected int getHeight() { return 100; }
		/**
		 * Renders nothing, so a page's bitmap stays blank.
		 */
		@Implementation protected void render(Bitmap b, Rect clip, Matrix m, int mode) { }
		@Implementation protected void close() { }
	}

	/** A private field of a board (its shapes, its pointer image): the board shows no other trace of them. */
	static Object field(TActivePaintBox b, String name) throws Exception {
		// getDeclaredField sees only fields declared on TActivePaintBox itself, not inherited
		// ones.
		Field f = TActivePaintBox.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(b);
	}

	static int shapes(TActivePaintBox b) {
		try {
			// Reflection failures become AssertionError so the call works inside waitFor lambdas.
			return ((List<?>) field(b, "shapes")).size();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Draws the board once (which sizes it) and touches it from (x1,y1) to (x2,y2). */
	static void touch(TActivePaintBox c, int x1, int y1, int x2, int y2) {
		// Math.max keeps the bitmap at least 1 by 1, since createBitmap refuses a zero size before
		// the board has been laid out.
		c.draw(new Canvas(Bitmap.createBitmap(Math.max(1, c.getWidth()), Math.max(1, c.getHeight()), Bitmap.Config.ARGB_8888)));
		c.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x1, y1, 0));
		// One move at the midpoint and one at the end, 10 ms apart: touch(c, 20, 20, 60, 40)
		// passes through (20,20), (40,30) and (60,40), which is why the pen stroke below has three
		// points.
		c.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
		c.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, x2, y2, 0));
		c.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, x2, y2, 0));
	}

	/** What drawing the board records. */
	static ShadowCanvas shot(TActivePaintBox c) {
		// Unlike touch, this applies no minimum size, so the board must already have a width and
		// height, e.g. from an earlier touch.
		Canvas canvas = new Canvas(Bitmap.createBitmap(c.getWidth(), c.getHeight(), Bitmap.Config.ARGB_8888));
		c.draw(canvas);
		return shadowOf(canvas);
	}

	/** The next paint object command (158) q receives with that update type. */
	static Peer.Received paint(Peer q, int updateType) {
		Peer.Received[] r = { null };
		// payload[4] is the low byte of the little-endian update type int, so only types below 256
		// can match; other 158 commands are consumed and skipped.
		waitFor(() -> (r[0] = q.next(158, 20)) != null && r[0].payload[4] == updateType);
		return r[0];
	}

	static int at(Peer.Received r, int offset) {
		// Reads a little-endian int at a byte offset: 8 for the board index, 12 for the local
		// index, 29 for the object's third int.
		return ByteBuffer.wrap(r.payload).order(ByteOrder.LITTLE_ENDIAN).getInt(offset);
	}

	/** Teacher's new board in a colour: the add button, then yellow in the picker. */
	int newBoard() {
		// Remembered so that the wait ends only once a different board is current.
		int before = a.currentCanvas.Index;
		a.findViewById(R.id.btnWbAddBoard).performClick();
		a.findViewById(R.id.cpBtnYellow).performClick();
		waitFor(() -> a.currentCanvas.Index != before);
		return a.currentCanvas.Index;
	}

	void joinTeacherWithAnna() throws IOException {
		a = join(s, "teacher", "teach", 1);
		p = peer("anna", "anna1", 1);
		waitFor(() -> a.currentCanvas != null);
		// Shows the whiteboard panel.
		a.findViewById(R.id.btnWB).performClick();
	}

	@Test
	public void job07_boards_loadShow_switchByListAndSwipe_scale_pointer() throws Exception {
		joinTeacherWithAnna();
		TextView title = a.findViewById(R.id.lbWBTitleText);
		assertEquals(1, a.currentCanvas.Index);
		assertTrue(title.getText().toString().endsWith("(1)"));
		assertEquals(2, newBoard());
		assertEquals(2, in(got(p, 156)).readInt());
		assertTrue(title.getText().toString().endsWith("(2)"));

		title.performClick();
		// Picks the popup item whose id is 1, which the next line expects to open board 1.
		pick(1);
		waitFor(() -> a.currentCanvas.Index == 1);
		assertEquals(1, in(got(p, 82)).readInt());
		a.currentCanvas._fireSwipe(1);
		waitFor(() -> a.currentCanvas.Index == 2);
		a.currentCanvas._fireSwipe(1);
		// Swiping forward past the last board keeps board 2 current and only shows the
		// nothing-to-load toast.
		assertEquals(a.getString(R.string.msg_nothing_to_load), ShadowToast.getTextOfLatestToast());
		a.currentCanvas._fireSwipe(-1);
		waitFor(() -> a.currentCanvas.Index == 1);

		// aspect fit: the 1280x1024 board stays inside a 1100x1000 view
		a.currentCanvas.layout(0, 0, 1100, 1000);
		a.currentCanvas.draw(new Canvas(Bitmap.createBitmap(1100, 1000, Bitmap.Config.ARGB_8888)));
		// The scale is min(1100/1280, 1000/1024) = 0.859375, so the board is 1100 wide and 1024 *
		// 0.859375 = 880 high, centred with (1000 - 880) / 2 = 60 above and below.
		assertEquals(new Rect(0, 60, 1100, 940), field(a.currentCanvas, "scaledRect"));
		a.findViewById(R.id.btnWbToggleScale).performClick();
		// Toggling the scale mode stores type 2.
		assertEquals(2, a.StoredScaleType);

		assertNull(field(a.currentCanvas, "imgPointer"));
		// Anna's pointer message; the board has no pointer image until it arrives.
		p.send(56, bytes(o -> { o.writeInt(0); o.writeInt(40); o.writeInt(30); o.writeBoolean(true); o.writeInt(1); }));
		waitFor(() -> {
			try { return field(a.currentCanvas, "imgPointer") != null; } catch (Exception e) { throw new AssertionError(e); }
		});
	}

	@Test
	public void job08_drawing_pen_text_select_eraser_bothWays() throws Exception {
		joinTeacherWithAnna();
		TActivePaintBox c = a.currentCanvas;
		a.findViewById(R.id.btnWBDrawingTools).performClick();
		a.findViewById(R.id.dtPen).performClick();
		touch(c, 20, 20, 60, 40);
		Peer.Received pen = paint(p, 0); // header: UserId, UpdateType, BoardIndex, LocalIndex, IsImage, ObjectSize; then the object
		// Offset 8 holds board 1, and offset 29, the object's third int, is 7 for the pen stroke.
		assertEquals(1, at(pen, 8));
		assertEquals(7, at(pen, 29));
		assertEquals(1, shapes(c));
		assertEquals(3, shadowOf(shot(c).getDrawnPath(0)).getPoints().size()); // the stroke goes through all three points

		a.findViewById(R.id.dtText).performClick();
		touch(c, 100, 100, 100, 100);
		answer("hello");
		// The text object carries 3 in the same place.
		assertEquals(3, at(paint(p, 0), 29));
		assertEquals(2, shapes(c));

		a.findViewById(R.id.dtArrow).performClick();
		touch(c, 20, 20, 30, 30);
		// With the select tool, dragging over the stroke sends an update of type 1 that carries
		// the stroke's local index.
		assertEquals(at(pen, 12), at(paint(p, 1), 12));

		// anna draws the same stroke as her own object: it shows on the teacher's board
		ByteBuffer copy = ByteBuffer.wrap(pen.payload.clone()).order(ByteOrder.LITTLE_ENDIAN);
		// Rewrites the copy as anna's: the header user, local index 50, the object's own index at
		// 21 and its owner at 25.
		copy.putInt(0, p.uid()).putInt(12, 50).putInt(21, 50).putInt(25, p.uid());
		p.send(158, copy.array());
		waitFor(() -> shapes(c) == 3);

		a.findViewById(R.id.dtRubber).performClick();
		touch(c, 20, 20, 20, 20);
		Peer.Received erased = paint(p, 2);
		// The eraser at (20,20) removed anna's copy, and the erase command names her as the user,
		// with her local index 50.
		assertEquals(p.uid(), at(erased, 0));
		assertEquals(50, at(erased, 12));
		assertEquals(2, shapes(c));

		// anna's multi-line text at (20,150)-(600,400) of the board, 90 points (120 board pixels): its first line is drawn
		// in that size with its baseline one line below the text's top; selected, its handles sit at its corners
		p.send(158, bytes(o -> {
			// Header: anna, update type 0, board 1, local index 60.
			for (int v : new int[] { p.uid(), 0, 1, 60 }) o.writeInt(v);
			o.writeBoolean(false);
			o.writeInt(0);
			// Object: index 60, owner anna, kind 3 as in the text command above, then the text's
			// rectangle.
			for (int v : new int[] { 60, p.uid(), 3, 20, 150, 600, 400 }) o.writeInt(v);
			o.writeBoolean(true);
			o.writeInt(1);
			AptConst.LEsaveString(o, "MM");
			AptConst.LEsaveString(o, "Arial");
			for (int v : new int[] { 90, 0, 0xFF, 0, 0 }) o.writeInt(v); // size, char set, red, pitch, colour map
			// Twenty-one zero bytes, laid out as the sum shows.
			o.write(new byte[4 + 4 + 1 + 4 + 4 + 4]);
			o.writeBoolean(true); // multi-line
			o.writeBoolean(false);
		}));
		waitFor(() -> shapes(c) == 3);
		float k = c.getScaleX();
		Rect v = (Rect) field(c, "scaledRect");
		// Event 1 is the second text drawn; event 0 is the "hello" placed earlier.
		ShadowCanvas.TextHistoryEvent t = shot(c).getDrawnTextEvent(1);
		assertEquals("MM", t.text);
		assertEquals(120 * k, t.paint.getTextSize(), 0.01);
		assertEquals((150 + 120) * k + v.top, t.y, 2); // the board is drawn at k pixels a unit from v's corner
		a.findViewById(R.id.dtArrow).performClick();
		// A tap with the select tool picks anna's text, so its handles are drawn.
		touch(c, 130, 80, 130, 80);
		ShadowCanvas selected = shot(c);
		// Relies on the handles being the last rectangles drawn, in a fixed order; drawing
		// anything after them shifts this index.
		ShadowCanvas.RectPaintHistoryEvent h = selected.getDrawnRect(selected.getRectPaintHistoryCount() - 4); // its bottom-right handle
		assertEquals(601 * k + v.left, h.left, 1);
		assertEquals(407 * k + v.top, h.bottom, 1);

		// without the board right neither the eraser nor the pen changes the board or keeps a snapshot
		c.setReadOnly(true);
		a.findViewById(R.id.dtRubber).performClick();
		touch(c, 30, 40, 50, 45);
		assertEquals(3, shapes(c));
		a.findViewById(R.id.dtPen).performClick();
		touch(c, 30, 40, 50, 45);
		// A pen stroke on a read-only board leaves no bitmap snapshot.
		assertNull(field(c, "bitmapBuffer"));
	}

	@Test
	public void job09_boardManagement_new_markup_picture_rotate_remove() throws Exception {
		joinTeacherWithAnna();
		int b = newBoard();
		got(p, 156);
		TActivePaintBox c = a.currentCanvas;
		a.findViewById(R.id.btnWbToggleMarkup).performClick();
		// Each markup toggle sends 80 with the board index followed by a state, which is 0 when
		// markup is hidden.
		LEDataInputStream in = in(got(p, 80));
		assertEquals(b, in.readInt());
		assertEquals(0, in.readInt());
		assertFalse(c.getMarkupVisible());
		a.findViewById(R.id.btnWbToggleMarkup).performClick();
		// payload[4] is the low byte of the state int, which is 1 once markup shows again.
		assertEquals(1, got(p, 80).payload[4]);
		assertTrue(c.getMarkupVisible());
		a.findViewById(R.id.btnWbSettings).performClick();
		pick(R.id.pmWB_RemoveMarkup);
		answer(null);
		in = in(got(p, 80));
		in.readInt();
		// Removing the markup, once confirmed, sends state 2.
		assertEquals(2, in.readInt());

		a.findViewById(R.id.btnWbRemoveBoard).performClick();
		answer(null);
		in = in(got(p, 157));
		// Removing the board sends 157 with its index, and the app returns to board 1.
		assertEquals(b, in.readInt());
		waitFor(() -> a.currentCanvas.Index == 1);
		assertFalse(a.boardWithIndexExists(b));

		File png = File.createTempFile("picture", ".png");
		// A four-byte file that starts like a PNG is enough here for the board to get a background
		// image.
		Files.write(png.toPath(), new byte[] { (byte) 0x89, 'P', 'N', 'G' });
		a.findViewById(R.id.btnWbAddBoard).performClick();
		a.findViewById(R.id.cpBtnImagePicker).performClick();
		Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
		// Answers the chooser as if the file had been picked.
		shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		waitFor(() -> a.currentCanvas.BackgroundImage != null);
		TActivePaintBox pic = a.currentCanvas;
		got(p, 156);
		a.findViewById(R.id.btnWbRotate).performClick();
		in = in(got(p, 165));
		assertEquals(pic.Index, in.readInt());
		// The rotation index sits above the low byte of the second int, so a value of 3 arrives as
		// an int from 768 to 1023.
		assertEquals(3, in.readInt() >> 8);
		waitFor(() -> pic.getRotationIndex() == 3);

		a.findViewById(R.id.btnWbSettings).performClick();
		pick(R.id.pmWB_RemoveAllWhiteboards);
		answer(null);
		// Removing all boards sends -1 as the index.
		assertEquals(-1, in(got(p, 157)).readInt());
		waitFor(() -> a.currentCanvas.Index == 1 && !a.boardWithIndexExists(pic.Index));
	}

	@Test
	public void job10_presentations_upload_filter_launch_next_delete() throws Exception {
		joinTeacherWithAnna();
		a.findViewById(R.id.btnWbSettings).performClick();
		pick(R.id.pmWB_Presentations);
		ListView lib = a.findViewById(R.id.lvPresentations);
		assertTrue(lib.isShown());
		EditText filter = a.findViewById(R.id.txtPresFilterBox);
		filter.setText("Géométrie"); // the group of the upload: an accented group and filter arrive whole

		File pdf = File.createTempFile("lesson", ".pdf");
		// The PDF text is all ASCII, so ISO-8859-1 writes each character as one byte.
		Files.write(pdf.toPath(), PDF.getBytes("ISO-8859-1"));
		// The connection count before the upload, used below to see the file connection close
		// afterwards.
		int open = s.openConnections();
		a.findViewById(R.id.btnUploadPres).performClick();
		Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
		shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
		waitFor(() -> ShadowToast.showedToast(a.getString(R.string.msg_file_upload_success)));
		waitFor(() -> s.openConnections() == open); // the file connection ends with its upload
		waitFor(() -> rows(lib, R.id.lblFileName).contains("|" + pdf.getName() + "|"));

		filter.setText("geometry");
		a.findViewById(R.id.txtPresApplyFilter).performClick();
		// An unaccented filter finds nothing, so the group is compared exactly as it was sent.
		waitFor(() -> lib.getAdapter().getCount() == 0);
		filter.setText("Géométrie");
		a.findViewById(R.id.txtPresApplyFilter).performClick();
		waitFor(() -> lib.getAdapter().getCount() == 1);

		lib.getAdapter().getView(0, null, lib).findViewById(R.id.btnRunFile).performClick();
		// The format arguments fill in the page number and the file name.
		String page1 = a.getString(R.string.msg_Page_X_of_Y, 1, pdf.getName());
		waitFor(() -> page1.equals(a.currentCanvas.Title) && a.currentCanvas.BackgroundImage != null);
		// Launching a page adds a board, which anna learns of through 156.
		got(p, 156);
		a.currentCanvas._fireSwipe(1);
		String page2 = a.getString(R.string.msg_Page_X_of_Y, 2, pdf.getName());
		waitFor(() -> page2.equals(a.currentCanvas.Title));

		Object shown = lib.getAdapter().getItem(0);
		a.findViewById(R.id.btnWbSettings).performClick();
		pick(R.id.pmWB_Presentations);
		waitFor(() -> lib.getAdapter().getCount() == 1 && lib.getAdapter().getItem(0) != shown); // listed anew
		lib.getAdapter().getView(0, null, lib).findViewById(R.id.btnDeleteFile).performClick();
		answer(null);
		// The row disappears at once, before any reload.
		assertEquals(0, lib.getAdapter().getCount());
		a.findViewById(R.id.btnReloadPres).performClick();
		long end = System.currentTimeMillis() + 1000;
		// Waiting on the clock keeps the looper running for a second so that a reload answer could
		// arrive; the list must still be empty afterwards.
		waitFor(() -> System.currentTimeMillis() > end);
		assertEquals(0, lib.getAdapter().getCount());
	}

	/** A two-page PDF. */
	static final String PDF = "%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n"
		+ "2 0 obj<</Type/Pages/Kids[3 0 R 4 0 R]/Count 2>>endobj\n"
		+ "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 100]>>endobj\n"
		+ "4 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 100]>>endobj\n"
		+ "trailer<</Root 1 0 R>>\n%%EOF\n";
}
