/*
 * Hands paths to MediaScannerConnection with no callback, keeping the application context instead
 * of the caller's; after release, scan does nothing.
 */
package ibnn.tools.screenshots;

import android.content.Context;
import android.media.MediaScannerConnection;

/**
 * Tells the media store about new and deleted screenshots, so other apps see the change.
 */
public final class ScreenshotScanner {
	Context context;
	
	public ScreenshotScanner(Context context) {
		this.context = context.getApplicationContext();
	}
	
	public void scan(String... paths) {
		if (context != null && paths.length > 0)
			MediaScannerConnection.scanFile(context, paths, null, null);
	}
	
	public void release() {
		context = null;
	}
}
