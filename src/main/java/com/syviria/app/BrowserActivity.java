/*
 * Shows one web page full-screen in a WebView, with JavaScript and zoom on and a user agent built
 * from a string resource and the app's version. Clicked links stay in the WebView, except store
 * links and the app's own schemes, which go to other activities. A download link is both queued
 * with the system DownloadManager and opened with an ACTION_VIEW intent.
 */
package com.syviria.app;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class BrowserActivity extends AppCompatActivity {
	
	private WebView mWebview ;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// No title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getSupportActionBar().hide();
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// The window features above are set first because Android only accepts them before the
		// content view is added.
		setContentView(R.layout.activity_browser);
		
		// The resource string is a format pattern, filled with versionName and then versionCode.
		// If the package info can't be read, the pattern is used unformatted.
		String agent = getString(R.string.userAgent);
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(),0);
			agent = String.format(agent, pInfo.versionName, pInfo.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		mWebview =(WebView)findViewById(R.id.webBrowser);
		mWebview.setWebViewClient(new MyWebViewClient());
		mWebview.setWebChromeClient(new WebChromeClient());
		WebSettings ws = mWebview.getSettings();
		
		ws.setJavaScriptEnabled(true);
		ws.setSupportZoom(true);
		ws.setUserAgentString(agent);
		
		mWebview.loadUrl(getString(R.string.url_school_network));
		mWebview.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				// A SecurityException, such as a missing storage permission, shows one message. An
				// IllegalArgumentException, which DownloadManager.Request raises for a URL that
				// isn't http or https, shows another.
				try {
					DownloadManager.Request request = new DownloadManager.Request(
							Uri.parse(url));

					request.allowScanningByMediaScanner();
					// The same guessed name serves as the notification title and as the file name
					// in the public Downloads folder.
					request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype));
					request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
					request.setDestinationInExternalPublicDir(
							Environment.DIRECTORY_DOWNLOADS,
							URLUtil.guessFileName(url, contentDisposition, mimetype));
					DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
					dm.enqueue(request);
					Toast.makeText(getApplicationContext(), R.string.msg_downloading_file, Toast.LENGTH_LONG)
							.show();

					// After queuing, the URL is also handed to any app that can view it.
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));

					startActivity(i);


				} catch (SecurityException ex) {
					Toast.makeText(BrowserActivity.this, R.string.msg_action_not_allowed, Toast.LENGTH_LONG).show();
				} catch (IllegalArgumentException ex) {
					Toast.makeText(BrowserActivity.this, R.string.msg_unable_download, Toast.LENGTH_SHORT).show();

				}
			}
		});
	}
	
	private class MyWebViewClient extends WebViewClient {
        @Override
        public void onLoadResource(WebView view, String url) {
           
        }
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.contains("market://")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // no store app on this device: the page stays
                }
                return true;
            }else if (url.toLowerCase().startsWith("elc8join://") || url.toLowerCase().startsWith("el8http://")||url.toLowerCase().startsWith("el8https://")){
            	// App-specific schemes are handed over to the app and the browser closes
            	Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
            	startActivity(i);
            	finish();
            	
            	return true;
            }
            else {
                // All other URLs are loaded explicitly in this WebView. Returning true keeps the
                // system from also handling them.
                view.loadUrl(url);

                return true;
            }
        }
        
    }	
}
