/*
 * Checks the login form and a failed connection. The form refuses to start the class while any
 * field is empty, and otherwise starts MainActivity with a link built from its fields. A class
 * link to a port with nothing listening brings up the reconnect panel on its first attempt.
 */
package com.syviria.app;

import static com.syviria.app.Classroom.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 1: the login screen; and a class link to a server that doesn't answer. */
@RunWith(RobolectricTestRunner.class)
public class LogInActivityTest {

	@Test
	public void filledFormOpensClassAndEmptyFieldIsRefused() {
		LogInActivity login = Robolectric.buildActivity(LogInActivity.class).setup().get();
		int[] fields = { R.id.txtHost, R.id.txtPort, R.id.txtUsername, R.id.txtPassword, R.id.txtRoom };
		// The room is left empty so that the first join is refused.
		String[] values = { "127.0.0.1", "7000", "anna", "anna1", "" };
		for (int i = 0; i < fields.length; i++) ((EditText) login.findViewById(fields[i])).setText(values[i]);

		login.findViewById(R.id.btnJoin).performClick();
		// No activity is started while a field is empty; the reason is shown as a toast instead.
		assertNull(shadowOf(login).getNextStartedActivity());
		assertEquals(login.getString(R.string.msg_fill_all_fields), ShadowToast.getTextOfLatestToast());

		((EditText) login.findViewById(R.id.txtRoom)).setText("1");
		login.findViewById(R.id.btnJoin).performClick();
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// The link lists host, port, user, password and room in the order of the form.
		assertEquals("elc8join://127.0.0.1/7000/anna/anna1/1", next.getDataString());
	}

	@Test
	public void unreachableServerShowsReconnectPanelWithAttempt() throws Exception {
		int port;
		// Port 0 lets the system choose a free port, and closing the socket at once leaves that
		// port with no listener, so the app's connect fails.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		MainActivity main = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("elc8join://127.0.0.1/" + port + "/anna/anna1/1"))).setup().get();
		View panel = main.findViewById(R.id.pnlReconnect);
		waitFor(() -> panel.getVisibility() == View.VISIBLE);
		// The attempt counter is formatted into the countConnecting text, here with 1 for the
		// first try.
		assertEquals(String.format(main.getString(R.string.countConnecting), 1),
				((TextView) main.findViewById(R.id.lblConnectionAttempt)).getText().toString());
	}
}
