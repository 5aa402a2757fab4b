/*
 * Reads the connection fields from the login form and builds an elc8join link from them, then
 * starts MainActivity with that link; a second button opens the browser activity instead. The Join
 * button needs every field filled in, and each value is trimmed and URI-encoded before it becomes
 * a path segment.
 */
package com.syviria.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Where the app lands without a link: the fields of an elc8join link (host, port, user, password,
 * room), which MainActivity opens, and the way to the school network page.
 */
public class LogInActivity extends Activity {
	private static final int[] FIELDS = { R.id.txtHost, R.id.txtPort, R.id.txtUsername, R.id.txtPassword, R.id.txtRoom };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		findViewById(R.id.btnJoin).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				StringBuilder link = new StringBuilder("elc8join:/");
				for (int id : FIELDS) {
					String value = ((EditText) findViewById(id)).getText().toString().trim();
					// A single empty field stops the whole join with a toast, and nothing is
					// started.
					if (value.isEmpty()) {
						Toast.makeText(LogInActivity.this, R.string.msg_fill_all_fields, Toast.LENGTH_SHORT).show();
						return;
					}
					link.append('/').append(Uri.encode(value));
				}
				// Naming MainActivity as the component sends the VIEW intent straight to it,
				// without intent resolution.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link.toString()), LogInActivity.this, MainActivity.class));
			}
		});

		findViewById(R.id.btnSchoolNetwork).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(LogInActivity.this, BrowserActivity.class));
			}
		});
	}
}
