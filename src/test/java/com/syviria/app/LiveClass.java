/*
 * Shared setup for the classroom tests: each test gets a fresh ClassroomServer before it runs, and
 * that server is stopped after it, together with any Peer the test opened. Subclasses start the
 * app through open or Classroom.join and connect a second user with peer. They build little-endian
 * payloads with bytes, ints and text, and read what the peer receives with got, said and in. The
 * other helpers drive the UI as a user would, through the user list's popup menu and the last
 * dialog shown, and turn list rows into strings for assertions.
 */
package com.syviria.app;

import static com.syviria.app.Classroom.waitFor;
import static org.robolectric.Shadows.shadowOf;

import CommonTypes.LEDataInputStream;
import CommonTypes.LEDataOutputStream;
import CommonTypes.TTextMessage;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import stubs.ClassroomServer;
import stubs.Peer;

/** Base of the live-class job tests: a stub server per test, the app, a second user, small wire helpers. */
abstract class LiveClass {
	/**
	 * Made anew by startServer for every test; open and peer both connect to its port.
	 */
	ClassroomServer s;
	/**
	 * Set by the subclass test; the view helpers below all read from it, so it must be set before
	 * they are called.
	 */
	MainActivity a;
	/**
	 * Optional; stopServer closes it only when a test has assigned one.
	 */
	Peer p;

	@Before
	public void startServer() {
		s = Classroom.server();
	}

	@After
	public void stopServer() {
		if (p != null) p.close();
		s.stop();
	}

	MainActivity open(String user, String pass, int room, String more) {
		return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW,
			Uri.parse("elc8join://127.0.0.1/" + s.port() + "/" + user + "/" + pass + "/" + room + more))).setup().get();
	}

	Peer peer(String user, String pass, int room) throws IOException {
		return new Peer("127.0.0.1", s.port(), user, pass, room);
	}

	/**
	 * Lets a lambda write to the stream and throw IOException, which the standard functional
	 * interfaces don't allow.
	 */
	interface Out { void to(LEDataOutputStream o) throws IOException; }

	/**
	 * Runs the writer against an in-memory stream and returns everything written, ready to pass to
	 * Peer.send as a payload.
	 */
	static byte[] bytes(Out w) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		w.to(new LEDataOutputStream(b));
		return b.toByteArray();
	}

	static byte[] ints(int... v) throws IOException {
		// Each value becomes four bytes, so ints(2, 5) is eight bytes long.
		return bytes(o -> { for (int i : v) o.writeInt(i); });
	}

	static LEDataInputStream in(Peer.Received r) {
		return new LEDataInputStream(new ByteArrayInputStream(r.payload));
	}

	static byte[] text(int from, int to, int type, String s) throws IOException {
		TTextMessage m = new TTextMessage();
		m.FromUID = from; m.ToUID = to; m.MessageType = type; m.Message = s;
		return bytes(m::writeToStream);
	}

	/** The next command with that id that q receives, while the app's looper runs. */
	static Peer.Received got(Peer q, int id) {
		// A one-element array because the lambda can't assign a local variable; it ends up holding
		// the first non-null result.
		Peer.Received[] r = { null };
		waitFor(() -> (r[0] = q.next(id, 20)) != null);
		return r[0];
	}

	/** The text message with that text that q receives (130/131). */
	static TTextMessage said(Peer q, int id, String s) {
		TTextMessage m = new TTextMessage();
		// Every message with that id whose text doesn't match is read and dropped, and m is
		// overwritten each time; a payload that can't be read fails the test instead of being
		// polled again.
		waitFor(() -> {
			Peer.Received r = q.next(id, 20);
			if (r == null) return false;
			try { m.readFromStream(in(r)); } catch (IOException e) { throw new AssertionError(e); }
			return m.Message.equals(s);
		});
		return m;
	}

	/** The texts of the rows of a list (child view id) joined by '|'. */
	static String rows(ListView lv, int id) {
		// Starting with the separator gives "|a|b|" for two rows and "|" for none, so
		// contains("|name|") matches only a whole row.
		StringBuilder b = new StringBuilder("|");
		// Each row is built through getView with no recycled view, and the text is read from the
		// TextView with the given child id.
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			b.append(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(id)).getText()).append('|');
		return b.toString();
	}

	String chat() {
		return rows(a.findViewById(R.id.lvTextChat), R.id.textChatTextView);
	}

	View userRow(int uid) {
		ListView lv = a.findViewById(R.id.lvUsers);
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (((CommonTypes.TUserItem) lv.getAdapter().getItem(i)).UID == uid) return lv.getAdapter().getView(i, null, lv);
		return null;
	}

	/** Taps the user's row in the user list and picks an item of its popup menu. */
	void userMenu(int uid, int item) {
		ListView lv = a.findViewById(R.id.lvUsers);
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (((CommonTypes.TUserItem) lv.getAdapter().getItem(i)).UID == uid) lv.performItemClick(userRow(uid), i, i);
		pick(item);
	}

	/** Picks an item of the popup menu shown last. */
	static void pick(int item) {
		PopupMenu m = ShadowPopupMenu.getLatestPopupMenu();
		// Calls the registered listener directly rather than tapping, so the menu never has to be
		// laid out.
		shadowOf(m).getOnMenuItemClickListener().onMenuItemClick(m.getMenu().findItem(item));
	}

	/** Types text (if any) into the dialog shown last and presses its positive button. */
	static void answer(String text) {
		Dialog d = ShadowDialog.getLatestDialog();
		// The text goes into the first EditText found in the dialog's view tree.
		if (text != null) find(d.getWindow().getDecorView(), EditText.class).setText(text);
		// Both platform and AppCompat dialogs are handled; any other Dialog type fails on the
		// cast.
		if (d instanceof android.app.AlertDialog)
			((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		else ((androidx.appcompat.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs whatever the button's handler posted to the main thread before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The message of the dialog shown last, or null. */
	static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		// A dismissed dialog counts as no dialog.
		if (d == null || !d.isShowing()) return null;
		TextView t = d.findViewById(android.R.id.message);
		return t == null ? null : t.getText().toString();
	}

	static <T extends View> T find(View v, Class<T> c) {
		// Depth-first, checking the view itself before its children, so the first match in layout
		// order wins; returns null if nothing matches.
		if (c.isInstance(v)) return c.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), c);
				if (t != null) return t;
			}
		return null;
	}
}
