/*
 * Runs the classroom features end to end. Each test joins the app by link to the shared stub
 * server, drives its views the way a user would, and plays the other users through Peer
 * connections that send numbered commands and read what the app sends. Assertions look in two
 * places: the app's data model (a.app.dm and its user list) and the packets the peers receive. The
 * server and the a and p fields come from LiveClass. Extra peers made inside a test are closed in
 * its own finally block. Background socket threads deliver changes, so every check on the UI goes
 * through waitFor, which runs the main looper until the condition holds.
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
import CommonTypes.TFileInfo;
import CommonTypes.TPingPacket;
import CommonTypes.TTextMessage;
import CommonTypes.TUserItem;
import SocketCommunication.SocketConnector;
import audio.AudioConnector;

import android.Manifest;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.ClassroomServer;
import stubs.Peer;

/** Jobs 2-6, 11, 12, 16-19 and 22 of PROJECT.md, the app joined by link to the stub server. */
@RunWith(RobolectricTestRunner.class)
public class ClassJobsTest extends LiveClass {

	/**
	 * Looks the uid up in the app's own user list; it is null once that user has left or is in
	 * another room, which job19 relies on.
	 */
	TUserItem user(int uid) {
		return a.app.dm.userList.itemByUid(uid);
	}

	/**
	 * A null typeface counts as not bold. The teacher's own row is bold and a student's is not
	 * until the teacher makes her moderator.
	 */
	boolean bold(int uid) {
		TextView t = userRow(uid).findViewById(R.id.lblFullName);
		return t.getTypeface() != null && (t.getTypeface().getStyle() & Typeface.BOLD) != 0;
	}

	/**
	 * The counters hide rather than clear, so a counter counts as showing a value only when it is
	 * visible and its text matches exactly.
	 */
	static boolean shown(TextView v, String s) {
		return v.getVisibility() == View.VISIBLE && v.getText().toString().equals(s);
	}

	/**
	 * Compares the resource the drawable was built from, not the pixels.
	 */
	static boolean shows(ImageView v, int drawable) {
		return shadowOf(v.getDrawable()).getCreatedFromResId() == drawable;
	}

	/**
	 * A URL sent to the class is a TFileInfo of type "WWW" whose FileName and OriginalName both
	 * hold the URL, serialized as the payload of command 32.
	 */
	static byte[] url(String u) throws IOException {
		TFileInfo f = new TFileInfo();
		f.FileName = u; f.OriginalName = u; f.FileType = "WWW"; f.Comment = ""; f.UploadUser = "";
		return bytes(f::writeToStream);
	}

	@Test
	public void job02_joinByLink_wrongPassword_refusedRoom() {
		a = join(s, "anna", "anna1", 1);
		// The join toast ends with the room's name, "Math" for room 1 in the stub.
		assertTrue(ShadowToast.showedToast(a.getString(R.string.msg_InClassroom) + " \nMath"));
		assertEquals(View.VISIBLE, a.findViewById(R.id.mainLayout).getVisibility());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.waitLayout).getVisibility());
		assertTrue(((TextView) userRow(a.app.dm.UID).findViewById(R.id.lblFullName)).getText().toString().endsWith(" (me)"));

		// A wrong password brings up a dialog instead of the room; dismissing it finishes that
		// activity.
		MainActivity b = open("ben", "wrong", 1, "");
		waitFor(() -> dialogText() != null);
		assertEquals(b.getString(R.string.msgInvalidUsernamePass), dialogText());
		answer(null);
		assertTrue(b.isFinishing());

		// Room 99 is refused, and the toast's text only has to start with the access-denied
		// message.
		open("ben", "ben1", 99, "");
		waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(b.getString(R.string.msg_AccessDenied)));
	}

	@Test
	public void job03_users_joinTypingModeratorMarksLeave() throws IOException {
		a = join(s, "teacher", "teach", 1);
		p = peer("anna", "anna1", 1);
		int uid = p.uid();
		waitFor(() -> userRow(uid) != null);
		TUserItem anna = user(uid);
		assertTrue(ShadowToast.showedToast(a.getString(R.string.user_entered, anna.FullName)));
		assertTrue(bold(a.app.dm.UID));
		assertFalse(bold(uid));

		// A payload of 1 on command 151 marks anna as typing, which shows the note icon on her
		// row.
		p.send(151, ints(1));
		waitFor(() -> anna.TypingStatus);
		assertTrue(shows(userRow(uid).findViewById(R.id.imgType), R.drawable.a_note_64));
		EditText e = a.findViewById(R.id.eMsg);
		// Typing into the message box sends the teacher's own typing state; two edits are made,
		// and the first 151 anna receives must carry 1.
		e.setText("h");
		e.setText("hi");
		assertEquals(1, got(p, 151).payload[0]);

		p.close();
		p = null;
		waitFor(() -> userRow(uid) == null);
		assertTrue(ShadowToast.showedToast(a.getString(R.string.msg_user_left, anna.FullName)));
	}

	@Test
	public void job04_chat_logOnJoin_public_private() throws IOException {
		p = peer("anna", "anna1", 1);
		// Anna's message reaches her before the teacher joins, so the teacher can only see it in
		// the chat delivered on joining.
		p.send(130, text(p.uid(), 0, 0, "before you came"));
		said(p, 130, "before you came");
		a = join(s, "teacher", "teach", 1);
		waitFor(() -> chat().contains("|before you came|"));

		((EditText) a.findViewById(R.id.eMsg)).setText("hello class");
		((EditText) a.findViewById(R.id.eMsg)).onEditorAction(EditorInfo.IME_ACTION_NEXT); // no key event: nothing sent
		a.findViewById(R.id.btnTextSend).performClick();
		TTextMessage m = said(p, 130, "hello class");
		assertEquals(a.app.dm.UID, m.FromUID);
		waitFor(() -> chat().contains("|hello class|"));

		// Message type 1 addressed to the teacher's uid is a private message; its row shows the
		// private marker.
		p.send(131, text(p.uid(), a.app.dm.UID, 1, "psst"));
		waitFor(() -> chat().endsWith("|psst|"));
		ListView lv = a.findViewById(R.id.lvTextChat);
		assertEquals(View.VISIBLE, lv.getAdapter().getView(lv.getCount() - 1, null, lv).findViewById(R.id.imgPrivateMessage).getVisibility());

		// A private message chosen from anna's row goes out as command 131 with type 1 and her uid
		// as ToUID.
		userMenu(p.uid(), R.id.pmUserList_SendPrivateMessage);
		answer("just for you");
		m = said(p, 131, "just for you");
		assertEquals(p.uid(), m.ToUID);
		assertEquals(1, m.MessageType);
	}

	@Test
	public void job05_notes_privateNote_counters() throws IOException {
		a = join(s, "teacher", "teach", 1);
		p = peer("anna", "anna1", 1);
		// In notes mode the text box sends type 5 instead of plain chat.
		a.findViewById(R.id.btnChatSetNotes).performClick();
		((EditText) a.findViewById(R.id.eMsg)).setText("note for all");
		a.findViewById(R.id.btnTextSend).performClick();
		assertEquals(5, said(p, 130, "note for all").MessageType);
		waitFor(() -> chat().contains("|note for all|"));

		TextView msgs = a.findViewById(R.id.lblMessageCount), notes = a.findViewById(R.id.lblNotesCount);
		// A chat line that arrives while notes are shown raises the unread message counter.
		// Switching back to chat hides the counter and shows the line.
		p.send(130, text(p.uid(), 0, 0, "chat meanwhile"));
		waitFor(() -> shown(msgs, "1"));
		a.findViewById(R.id.btnChatSetChat).performClick();
		assertEquals(View.INVISIBLE, msgs.getVisibility());
		assertTrue(chat().contains("|chat meanwhile|"));
		// A type 5 note arriving in chat mode raises the notes counter instead.
		p.send(130, text(p.uid(), a.app.dm.UID, 5, "a note for you"));
		waitFor(() -> shown(notes, "1"));

		userMenu(p.uid(), R.id.pmUserList_SendPrivateNote);
		answer("note for anna");
		TTextMessage m = said(p, 130, "note for anna");
		assertEquals(5, m.MessageType);
		assertEquals(p.uid(), m.ToUID);
	}

	@Test
	public void job06_motions_counters_teacherClears() throws IOException {
		p = peer("anna", "anna1", 1);
		p.send(117, ints(1)); // a hand raised before the teacher comes: she sees it
		got(p, 117);
		a = join(s, "teacher", "teach", 1);
		TextView hands = a.findViewById(R.id.lblHandsCount), yes = a.findViewById(R.id.lblPositiveCount),
			no = a.findViewById(R.id.lblNegativeCount);
		waitFor(() -> shown(hands, "1") && user(p.uid()).getStatusPack().Hand());

		// The teacher's own raised hand goes out as 117 with payload 1 under her uid, and the
		// hands count rises to 2.
		a.findViewById(R.id.imgbtnHand).performClick();
		Peer.Received r = got(p, 117);
		assertEquals(a.app.dm.UID, r.header.UserID);
		assertEquals(1, r.payload[0]);
		waitFor(() -> shown(hands, "2"));
		// Motion values replace each other: anna's 8 (yes) takes the place of her hand, so hands
		// drop to 1 and yes shows 1, and her 16 (no) then clears yes.
		p.send(117, ints(8));
		waitFor(() -> shown(yes, "1") && shown(hands, "1"));
		p.send(117, ints(16));
		waitFor(() -> shown(no, "1") && yes.getVisibility() != View.VISIBLE);

		// The teacher's smile replaces her hand in the same way, leaving no hand up.
		a.findViewById(R.id.imgbtnSmile).performClick();
		waitFor(() -> a.app.dm.getMe().getStatusPack().Smile() && hands.getVisibility() != View.VISIBLE);
		a.findViewById(R.id.imgbtnClap).performClick();
		waitFor(() -> a.app.dm.getMe().getStatusPack().Clap());
		// A second click on clap takes it back, leaving MotionStatus 0.
		a.findViewById(R.id.imgbtnClap).performClick();
		waitFor(() -> a.app.dm.getMe().getStatusPack().MotionStatus == 0);
		a.findViewById(R.id.imgbtnYes).performClick();
		waitFor(() -> shown(yes, "1"));

		// Clearing sends command 36 to the class and resets every user's motion, anna's included.
		a.findViewById(R.id.imgbtnClear).performClick();
		got(p, 36);
		waitFor(() -> yes.getVisibility() != View.VISIBLE && no.getVisibility() != View.VISIBLE);
		assertEquals(0, user(p.uid()).getStatusPack().MotionStatus);

		p.send(117, ints(1)); // a raised hand leaves the class: it no longer counts
		waitFor(() -> shown(hands, "1"));
		p.close();
		p = null;
		waitFor(() -> hands.getVisibility() != View.VISIBLE);
	}

	@Test
	public void job11_studentAnswersPoll() throws IOException {
		p = peer("teacher", "teach", 1);
		a = join(s, "anna", "anna1", 1);
		TPingPacket q = new TPingPacket();
		q.ID = 7; q.FromID = p.uid(); q.PingType = 2; q.MustReply = true; q.Text = "Which?";
		// Answer A is bit 25, B bit 24 and C bit 23, so 3 << 24 offers A and B; the dialog lists
		// them as [B, A].
		q.AnswerMask = 3 << 24; // the teacher offered A and B
		p.send(63, bytes(q::writeToStream));
		// Before any answer, the poll is acknowledged to the asker with command 55 carrying the
		// asker's uid.
		assertEquals(p.uid(), in(got(p, 55)).readInt());
		waitFor(() -> a.pollDialog != null);
		assertEquals("[B, A]", a.pollDialog.optionsVector.toString());
		ListView list = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Position 1 is A in [B, A]. The reply 66 carries the asker's uid, then 1, since answers
		// go out numbered from 1.
		list.performItemClick(null, 1, 1);
		answer(null);
		LEDataInputStream in = in(got(p, 66));
		assertEquals(p.uid(), in.readInt());
		assertEquals(1, in.readInt()); // A
	}

	/** The teacher's poll: the question, the answers offered (0: A ...), OK; the packet the class gets. */
	TPingPacket poll(String question, int... answers) throws IOException {
		answer(question);
		ListView list = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Positions run 0 for A, 1 for B, 2 for C; each click toggles that option, so 0 and 2 give
		// (1 << 25) | (1 << 23).
		for (int i : answers) list.performItemClick(null, i, i);
		answer(null);
		TPingPacket q = new TPingPacket();
		q.readFromStream(in(got(p, 63)));
		return q;
	}

	@Test
	public void job11_teacherAsksAndSeesEachAnswer() throws IOException {
		a = join(s, "teacher", "teach", 1);
		p = peer("anna", "anna1", 1);
		Peer ben = peer("ben", "ben1", 1);
		try {
			waitFor(() -> userRow(ben.uid()) != null);
			a.findViewById(R.id.btnPolling).performClick();
			TPingPacket q = poll("Which one?", 0, 2);
			assertEquals("Which one?", q.Text);
			assertEquals(2, q.PingType);
			assertEquals(a.app.dm.UID, q.FromID);
			assertEquals((1 << 25) | (1 << 23), q.AnswerMask);

			// Command 55 from anna, naming the teacher, is what shows her tick.
			p.send(55, ints(a.app.dm.UID));
			waitFor(() -> user(p.uid()).TickVisible);
			// Answer 3 is C, shown on the results panel in the order answers arrive; ben's 1 then
			// adds A.
			p.send(66, ints(q.FromID, 3));
			// A one-slot array lets the wait lambda keep the list it found.
			ListView[] res = { null };
			waitFor(() -> (res[0] = a.findViewById(R.id.lvPollResults)) != null && res[0].isShown()
				&& rows(res[0], R.id.lblPollResponseOption).equals("|C|"));
			ben.send(66, ints(q.FromID, 1));
			waitFor(() -> rows(res[0], R.id.lblPollResponseOption).equals("|C|A|"));
			assertEquals("|" + user(p.uid()).FullName + "|" + user(ben.uid()).FullName + "|", rows(res[0], R.id.lblPollResponseUserName));

			a.findViewById(R.id.btnPolling).performClick();
			answer(null); // a new poll, not the results of this one
			q = poll("And now?", 1);
			assertEquals("|", rows(res[0], R.id.lblPollResponseOption)); // the open panel drops the last poll's answers
			// Answer 2 is B, the only row once the panel has dropped the first poll's answers.
			p.send(66, ints(q.FromID, 2));
			waitFor(() -> rows(res[0], R.id.lblPollResponseOption).equals("|B|"));
		} finally {
			// ben is not held in p, so he is closed here even if an assertion fails.
			ben.close();
		}
	}

	@Test
	public void job12_coBrowsing_follow_then_lead() throws IOException {
		p = peer("teacher", "teach", 1);
		// Sent before anna joins, the URL still reaches her browser when she arrives.
		p.send(32, url("http://127.0.0.1/one"));
		a = join(s, "anna", "anna1", 1);
		WebView w = a.findViewById(R.id.wbView);
		EditText bar = a.findViewById(R.id.wbAddressBar);
		waitFor(() -> "http://127.0.0.1/one".equals(shadowOf(w).getLastLoadedUrl()));
		p.send(32, url("http://127.0.0.1/two"));
		waitFor(() -> "http://127.0.0.1/two".equals(shadowOf(w).getLastLoadedUrl()));
		assertEquals("http://127.0.0.1/two", bar.getText().toString());
		// Following a URL is acknowledged to the sender with command 55.
		assertEquals(p.uid(), in(got(p, 55)).readInt());

		p.send(99, ints(a.app.dm.UID, 1000)); // moderator: the student may lead the browser now
		waitFor(() -> a.findViewById(R.id.wbNavBar).getVisibility() == View.VISIBLE);
		bar.setText("127.0.0.1/three");
		bar.onEditorAction(EditorInfo.IME_ACTION_GO); // no key event: no crash
		bar.onEditorAction(EditorInfo.IME_ACTION_DONE);
		TFileInfo f = new TFileInfo();
		f.readFromStream(in(got(p, 32)));
		assertEquals("http://127.0.0.1/three", f.FileName);
		// After the URL, command 118 with 1 reaches the class.
		assertEquals(1, in(got(p, 118)).readInt());
		assertEquals("http://127.0.0.1/three", shadowOf(w).getLastLoadedUrl());
		// The blank button sends about:blank to the class and empties the address bar.
		a.findViewById(R.id.wbBtnBalnk).performClick();
		f.readFromStream(in(got(p, 32)));
		assertEquals("about:blank", f.FileName);
		assertEquals("", bar.getText().toString());
	}

	@Test
	public void job16_recording_startStop_status() throws IOException {
		a = join(s, "teacher", "teach", 1);
		p = peer("anna", "anna1", 1);
		View rec = a.findViewById(R.id.btnRec);
		// The record button is only for a user allowed to record, so the test waits for it to
		// appear.
		waitFor(() -> rec.getVisibility() == View.VISIBLE);
		rec.performClick();
		waitFor(() -> a.isRecording());
		assertTrue(ShadowToast.showedToast(a.getString(R.string.msg_RecordertStarted)));
		// While recording, the button wears the selected background. The class gets 96 on start
		// and 97 on stop.
		assertEquals(R.drawable.selected_button_bg, shadowOf(rec.getBackground()).getCreatedFromResId());
		got(p, 96);
		rec.performClick();
		waitFor(() -> !a.isRecording());
		assertTrue(ShadowToast.showedToast(a.getString(R.string.msg_RecorderStopped)));
		got(p, 97);
	}

	@Test
	public void job17_teacherModerates() throws IOException {
		a = join(s, "teacher", "teach", 1);
		p = peer("anna", "anna1", 1);
		int uid = p.uid();
		waitFor(() -> userRow(uid) != null);
		TUserItem anna = user(uid);
		// Each toggle from anna's row sends its command with her uid: 41 for the microphone, 42
		// for the whiteboard, 166 for the remote screen. The app's own copy of anna follows.
		userMenu(uid, R.id.pmUserList_ToggelMicAccess);
		assertEquals(uid, in(got(p, 41)).readInt());
		waitFor(() -> anna.VoiceAllowed);
		userMenu(uid, R.id.pmUserList_ToggelWhiteboard);
		assertEquals(uid, in(got(p, 42)).readInt());
		waitFor(() -> anna.BoardAllowed);
		// Making her moderator sends 99 with her uid and user type 1000; her row turns bold once
		// the type is applied.
		userMenu(uid, R.id.pmUserList_ToggelModerator);
		LEDataInputStream in = in(got(p, 99));
		assertEquals(uid, in.readInt());
		assertEquals(1000, in.readInt());
		waitFor(() -> user(uid).UserTypeId == 1000 && bold(uid));
		userMenu(uid, R.id.pmUserList_ToggelRemoteScreen);
		assertEquals(uid, in(got(p, 166)).readInt());

		a.findViewById(R.id.btnChatSettings).performClick();
		// Disabling all mics sends 43 per student and clears anna's VoiceAllowed.
		pick(R.id.pmTextChat_Teachers_MicsDisabled);
		assertEquals(uid, in(got(p, 43)).readInt());
		waitFor(() -> !anna.VoiceAllowed);
		a.findViewById(R.id.btnChatSettings).performClick();
		pick(R.id.pmTextChat_Teacher_Disable_All_Texts);
		// Disabling all texts sends 129 with 3, and disabling notes sends 138 with 1.
		assertEquals(3, in(got(p, 129)).readInt());
		a.findViewById(R.id.btnChatSettings).performClick();
		pick(R.id.pmTextChat_Teachers_Disable_Notes);
		assertEquals(1, in(got(p, 138)).readInt());
		p.send(130, text(uid, 0, 0, "to be cleared"));
		waitFor(() -> chat().contains("|to be cleared|"));
		assertEquals(View.VISIBLE, a.findViewById(R.id.eMsg).getVisibility()); // her own box stays
		a.findViewById(R.id.btnChatSettings).performClick();
		// Clearing texts sends 163 and empties the teacher's own chat list too.
		pick(R.id.pmTextChat_Teacher_ClearTexts);
		got(p, 163);
		waitFor(() -> chat().equals("|"));

		userMenu(uid, R.id.pmUserList_RemoveFromSession);
		// Removing a user asks for a reason; 60 carries her uid and the reason.
		answer("too noisy");
		in = in(got(p, 60));
		assertEquals(uid, in.readInt());
		assertEquals("too noisy", in.readDelphiString(49));
		waitFor(() -> userRow(uid) == null);
	}

	@Test
	public void job17_studentIsModeratedThenKicked() throws IOException {
		p = peer("teacher", "teach", 1);
		a = join(s, "anna", "anna1", 1);
		int me = a.app.dm.UID;
		View tools = a.findViewById(R.id.btnWBDrawingTools);
		// 42 and 44 grant and withdraw the board, which shows and hides the drawing tools; 41 and
		// 43 do the same for the voice.
		p.send(42, ints(me));
		waitFor(() -> a.app.dm.BoardAllowed && tools.getVisibility() == View.VISIBLE);
		p.send(44, ints(me));
		waitFor(() -> !a.app.dm.BoardAllowed && tools.getVisibility() == View.GONE);
		p.send(41, ints(me));
		waitFor(() -> a.app.dm.VoiceAllowed);
		p.send(43, ints(me));
		waitFor(() -> !a.app.dm.VoiceAllowed);
		View e = a.findViewById(R.id.eMsg);
		// 129 with 3 hides the message box and 129 with 0 brings it back.
		p.send(129, ints(3));
		waitFor(() -> e.getVisibility() == View.GONE);
		p.send(129, ints(0));
		waitFor(() -> e.getVisibility() == View.VISIBLE);

		// A 60 naming her own uid shows the reason in a dialog, and closing it ends the activity.
		p.send(60, bytes(o -> { o.writeInt(me); o.writeDelphiString("too noisy", 50); }));
		waitFor(() -> "too noisy".equals(dialogText()));
		answer(null);
		assertTrue(a.isFinishing());
	}

	@Test
	public void job18_lostServer_reconnectPanel_attempts_rejoin() throws IOException {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		a = join(s, "teacher", "teach", 1);
		waitFor(() -> a.app.audioConnector != null && a.app.audioConnector.getConnected());
		SocketConnector old = a.app.socketConnector;
		AudioConnector oldAudio = a.app.audioConnector;
		// The port and recordings folder are kept so that an equal server can come back on the
		// same address later.
		int port = s.port();
		File rec = s.recordingsDir();
		s.stop();
		View panel = a.findViewById(R.id.pnlReconnect);
		TextView attempt = a.findViewById(R.id.lblConnectionAttempt);
		waitFor(() -> panel.getVisibility() == View.VISIBLE);
		Thread oldReader = ReflectionHelpers.getField(oldAudio, "audioReader");
		waitFor(() -> !oldReader.isAlive()); // the server's end closed the audio connection too
		// reconnect attempts failed so far: the audio connection's drop may have counted one already
		String label = attempt.getText().toString();
		assertTrue(label.equals(a.getString(R.string.countConnecting, 0)) || label.equals(a.getString(R.string.countConnecting, 1)));
		// The reconnect timer only fires as the main looper's clock moves, so 10 s are passed in
		// one step.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		// the first try failed: it shows attempt 1 and counts the next one
		waitFor(() -> a.getString(R.string.countConnecting, 1).equals(attempt.getText().toString()) && a.numberOfReconnectAttempts == 2);

		// A new server on the old port lets the next attempt succeed; the app rejoins room 1 and
		// hides the panel.
		s = new ClassroomServer(port, new File("stubs/accounts.txt"), rec);
		s.start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		waitFor(() -> panel.getVisibility() == View.GONE && s.room(1).hasUser(a.app.dm.UID));
		assertNull(old.socketWriter); // the previous connection's processors stopped, its socket closed
		assertNull(old.socket);
		waitFor(() -> a.app.audioConnector != oldAudio && a.app.audioConnector != null && a.app.audioConnector.getConnected());
		// The extra 11 s let any check posted by the old audio connection's end run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertEquals(View.GONE, panel.getVisibility()); // the old audio connection's end is no lost server
		assertTrue(s.room(1).hasUser(a.app.dm.UID));
	}

	@Test
	public void job18_secondLogin_and_badToken_endTheSession() throws IOException {
		a = join(s, "teacher", "teach", 1);
		p = peer("teacher", "teach", 1);
		// A second login with the same account alerts the first session.
		waitFor(() -> a.getString(R.string.msg_dualuser).equals(dialogText()));
		assertFalse(a.isFinishing()); // the alert stays until Exit
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());

		// A link whose last part is not a valid token is refused with its own dialog.
		MainActivity b = open("anna", "anna1", 1, "/not-a-token");
		waitFor(() -> b.getString(R.string.msgInvalidToken).equals(dialogText()));
		answer(null);
		assertTrue(b.isFinishing());
		open("ben", "ben1", 1, ""); // a later link without a token does not send that one
		assertEquals(3, got(p, 153).header.UserID);
	}

	@Test
	public void job19_breakoutRoom() throws IOException {
		p = peer("teacher", "teach", 1);
		Peer ben = peer("ben", "ben1", 2);
		try {
			p.send(117, ints(1)); // before anna comes: she gets them once, with her join
			got(p, 117);
			p.send(130, text(p.uid(), 0, 5, "room 1 note"));
			said(p, 130, "room 1 note");
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
			a = join(s, "anna", "anna1", 1);
			waitFor(() -> a.app.audioConnector != null);
			AudioConnector audio = a.app.audioConnector;
			p.send(156, bytes(o -> { // a second board in room 1
				for (int v : new int[] { 0, 0, 0, 800, 600, 0xffffff }) o.writeInt(v);
				o.writeBoolean(true);
				o.writeUTF16IntString("Fractions");
				o.writeInt(p.uid());
				o.writeBoolean(false);
			}));
			// The 156 from the teacher adds a board numbered 2 in room 1.
			waitFor(() -> a.boardWithIndexExists(2));
			TextView hands = a.findViewById(R.id.lblHandsCount);
			ben.send(130, text(ben.uid(), 0, 5, "room 2 note"));
			a.findViewById(R.id.btnChatSetNotes).performClick();
			// Before the move, the hand and the note come from room 1 only; ben's room 2 note is
			// not shown.
			waitFor(() -> shown(hands, "1") && chat().equals("|room 1 note|"));
			p.send(137, ints(2, a.app.dm.UID)); // RoomID, UID as a teacher sends it
			// After the move to room 2 the user list holds ben and no longer the teacher.
			waitFor(() -> a.app.dm.RoomId == 2 && user(ben.uid()) != null && user(p.uid()) == null);
			waitFor(() -> chat().equals("|room 2 note|")); // the notes of the room it is in
			assertFalse(a.boardWithIndexExists(2)); // room 2's boards only
			// Moving rooms replaces the audio connector and closes the old one's socket.
			waitFor(() -> a.app.audioConnector != audio);
			assertTrue(((Socket) ReflectionHelpers.getField(audio, "socket")).isClosed()); // room 1's audio ends
			assertTrue(hands.getVisibility() != View.VISIBLE); // no hand is up in the breakout room
			assertTrue(ShadowToast.showedToast(a.getString(R.string.msg_InClassroom) + " \nBreakout"));
			// Leaving room 1 sends command 13 under anna's uid to those still there.
			assertEquals(a.app.dm.UID, got(p, 13).header.UserID);
		} finally {
			ben.close();
		}
	}

	@Test
	public void job22_leaving_asksThenDisconnects() throws IOException {
		p = peer("teacher", "teach", 1);
		a = join(s, "anna", "anna1", 1);
		// The off button only asks; the negative answer keeps the session running.
		a.findViewById(R.id.btnOff).performClick();
		assertEquals(a.getString(R.string.question_exit_question), dialogText());
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertFalse(a.isFinishing());
		// Back asks the same question, and confirming it sends 13 and finishes the activity.
		a.onBackPressed();
		answer(null);
		assertTrue(a.isFinishing());
		assertEquals(a.app.dm.UID, got(p, 13).header.UserID);
	}
}
