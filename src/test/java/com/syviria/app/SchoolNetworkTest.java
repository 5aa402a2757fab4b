/*
 * Checks the in-app browser for the school network. It must load the school page with a user agent
 * built from the app's version, and keep running when a store link can't be opened. A class link
 * on the page must be handed to MainActivity, which then logs in to the room named in the link.
 */
package com.syviria.app;

import static com.syviria.app.Classroom.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.WebView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.HttpService;

/** Job 21: BrowserActivity shows the school page; a class link on it opens the app. */
@RunWith(RobolectricTestRunner.class)
public class SchoolNetworkTest extends LiveClass {

	@Test
	public void schoolPageClassLinkOpensTheClassroom() throws Exception {
		BrowserActivity b = Robolectric.buildActivity(BrowserActivity.class).setup().get();
		WebView web = b.findViewById(R.id.webBrowser);
		assertEquals(b.getString(R.string.url_school_network), shadowOf(web).getLastLoadedUrl());
		PackageInfo info = b.getPackageManager().getPackageInfo(b.getPackageName(), 0);
		// The userAgent string takes versionName first, then versionCode.
		assertEquals(String.format(b.getString(R.string.userAgent), info.versionName, info.versionCode),
			web.getSettings().getUserAgentString());

		// the WebView loads nothing here: fetch the page from the stub and follow its link for anna in room 1
		HttpService http = new HttpService(s, 0);
		http.start();
		String page;
		try (InputStream in = new URL("http://127.0.0.1:" + http.port() + "/school.html").openStream()) {
			page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			http.stop();
		}
		// With checkActivities on, Robolectric throws ActivityNotFoundException for an intent that
		// nothing resolves, as on a device without the store app.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no store app on this device
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "market://details?id=com.syviria.app"));
		// The browser stays open when the store can't be reached.
		assertFalse(b.isFinishing());
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		// Takes the first class link for user anna that ends in room 1; the group captures the
		// whole link up to its closing quote.
		Matcher m = Pattern.compile("href=\"(elc8join://[^\"]*/anna/[^\"]*/1)\"").matcher(page);
		assertTrue(page, m.find());
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, m.group(1)));
		// Following a class link closes the browser.
		assertTrue(b.isFinishing());

		Intent next = shadowOf(b).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), b.getPackageManager().resolveActivity(next, 0).activityInfo.name);
		a = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		// The app reaches room 1 under the uid that the stub server gives to anna's login.
		waitFor(() -> a.app.dm.RoomId == 1 && a.app.dm.getMe() != null && a.app.dm.getMe().UID == s.login("anna", "anna1").uid);
	}
}
