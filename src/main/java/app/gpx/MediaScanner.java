/*
 * Asks the system media scanner to index one file. The constructor connects, the connected
 * callback requests a scan of filePath with no MIME type, and the completion callback disconnects.
 */
package app.gpx;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

public class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
	public String filePath;
	public MediaScannerConnection connection;

	public MediaScanner(final Context context, final String path) {
		this.filePath = path;
		this.connection = new MediaScannerConnection(context, this);
		this.connection.connect();
	}

	@Override
	public void onMediaScannerConnected() {
		// A null MIME type leaves the scanner to infer the type from the file.
		this.connection.scanFile(this.filePath, null);
	}

	@Override
	public void onScanCompleted(final String path, final Uri uri) {
		this.connection.disconnect();
	}
}
