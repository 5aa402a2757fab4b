/*
 * Downloads a recording over HTTP into a file on its own thread, reports the sizes to the
 * activity, and records in a shared static map when each file's download has ended. CombinedPlayer
 * polls ended(file) to tell three states apart: still downloading, completed, or cut short.
 */
package playback;

import com.syviria.app.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Downloads the recording at url into file on its own thread, telling the activity the total size
 * (setFileSize) and the bytes so far (setCurrentSize). CombinedPlayer reads the file while it grows
 * and learns from ended(file) that no more will come.
 */
public class Reader extends Thread {

	// Files whose download has ended, with whether it was complete.
	private static final Map<File, Boolean> endedDownloads = Collections.synchronizedMap(new HashMap<File, Boolean>());

	private String url;
	private MainActivity activity;
	private File file;
	/**
	 * Volatile because Disconnect is called from another thread while the copy loop reads the
	 * flag.
	 */
	private volatile boolean terminated = false;

	public Reader(String url, MainActivity activity, File file) {
		this.url = url;
		this.activity = activity;
		this.file = file;
		setName("RecordingReader");
	}

	/** Stops the download; the file keeps what has arrived. */
	public void Disconnect() {
		terminated = true;
	}

	/** null while the download of file goes on, then whether it was complete. */
	static Boolean ended(File file) {
		// A file is missing from the map until run finishes, and that is why the result is null
		// while the download goes on.
		return endedDownloads.get(file);
	}

	@Override
	public void run() {
		if (file == null) return;
		boolean complete = false;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
			}
			// getContentLength returns -1 when the server sends no length.
			activity.setFileSize(connection.getContentLength());
			InputStream in = connection.getInputStream();
			FileOutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[32768];
			int size = 0;
			int n;
			// The loop ends at end of stream (read returns -1) or on Disconnect.
			while (!terminated && (n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
				size += n;
				activity.setCurrentSize(size);
			}
			// A Disconnect during the copy marks the download as incomplete.
			complete = !terminated;
			out.close();
			in.close();
		} catch (IOException ex) {
			Logger.getLogger(Reader.class.getName()).log(Level.SEVERE, null, ex);
		} finally {
			if (connection != null) connection.disconnect();
			// Done in finally so the player always learns of the end, even after an HTTP error,
			// where complete stays false.
			endedDownloads.put(file, complete);
		}
	}
}
