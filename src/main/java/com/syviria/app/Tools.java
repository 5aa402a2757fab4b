/*
 * Static helpers for the activities: alert dialogs posted to the UI thread, the screen size in
 * pixels, the display name of a picked file, and an icon chosen by file suffix. showAlert resolves
 * the string resources and passes them to Safe_showAlert, which builds a dialog the user cannot
 * cancel on the activity's UI thread.
 */
package com.syviria.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

/**
 * Helpers shared by the activities. The alerts may be called from any thread: they show on the
 * activity's UI thread.
 */
public class Tools {

	/**
	 * Mind the argument order: here message comes before title, but Safe_showAlert takes title
	 * before message.
	 */
	public static void showAlert(Activity activity, int message, int title, int button, boolean finishActivity) {
		Safe_showAlert(activity, activity.getString(title), activity.getString(message), activity.getString(button), finishActivity);
	}

	/** With finishActivity, the button also finishes the activity. */
	public static void Safe_showAlert(final Activity activity, final String title, final String message, final String button,
			final boolean finishActivity) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// Because the dialog cannot be cancelled, it only closes through its button, and
				// that button is where finishActivity takes effect.
				new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(false)
						.setPositiveButton(button, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								if (finishActivity) activity.finish();
							}
						}).show();
			}
		});
	}

	public static int getScreenWidth() {
		// Uses the metrics of the system resources, which do not depend on any activity's window.
		return Resources.getSystem().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight() {
		return Resources.getSystem().getDisplayMetrics().heightPixels;
	}

	/** The display name of a picked file, or the last segment of its URI. */
	public static String getFileNameFromUri(Context context, Uri uri) {
		Cursor cursor = context.getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
		// The query may return null or a cursor with no rows; both cases fall back to the last
		// path segment of the URI.
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) return cursor.getString(0);
			} finally {
				// The cursor is closed in finally, even when the name is returned from inside the
				// try.
				cursor.close();
			}
		}
		return uri.getLastPathSegment();
	}

	/** The icon of a library file by its type, as FileUploader sets it (".pdf", ".png", ...). */
	public static int getResourceIdByFileType(String fileType) {
		// Matching is by suffix after lowercasing, so both "Photo.JPG" and ".pdf" match; any other
		// type gets the generic icon.
		String type = fileType.toLowerCase();
		if (type.endsWith("pdf")) return R.drawable.file_pdf;
		if (type.endsWith("png") || type.endsWith("jpg") || type.endsWith("jpeg") || type.endsWith("bmp") || type.endsWith("gif"))
			return R.drawable.file_image;
		return R.drawable.file_other;
	}
}
