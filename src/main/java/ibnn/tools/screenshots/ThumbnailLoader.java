/*
 * Scans a folder on a new background thread and hands the listener the image paths together with a
 * ratio taken from the first, newest file. The listener is called on that thread in a fixed order:
 * onLoadStarted, at most one onThumbnailsLoaded, then onLoadFinished, which runs even when the
 * scan throws. cancel only sets a flag that is read once, after the scan. A cancelled load
 * therefore still reports start and finish but drops its results.
 */
package ibnn.tools.screenshots;

import android.content.Context;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Lists the images of a folder off the UI thread, newest first, and tells the listener their
 * shape, taken from the newest image: widthRatio (width / height) for portrait images, else
 * heightRatio (height / width); the other is 0. The grid narrows or lowers its cells by it.
 */
public final class ThumbnailLoader {
	public interface Listener {
		void onLoadStarted();
		
		void onThumbnailsLoaded(ArrayList<String> paths, float widthRatio, float heightRatio);
		
		void onLoadFinished();
	}
	
	final Context context;
	final String folder;
	final Listener listener;
	/**
	 * Written on the caller's thread and read on the loader thread, so it is volatile.
	 */
	volatile boolean cancelled = false;
	
	public ThumbnailLoader(Context context, String folder, Listener listener) {
		this.context = context;
		this.folder = folder;
		this.listener = listener;
	}
	
	public void start() {
		new Thread(new Runnable() {
			public void run() {
				listener.onLoadStarted();
				try {
					ArrayList<String> paths = scan(folder);
					float widthRatio = 0, heightRatio = 0;
					if (!paths.isEmpty()) {
						BitmapFactory.Options options = new BitmapFactory.Options();
						// Only the bounds are decoded, which sets outWidth and outHeight without
						// allocating pixels. A file that cannot be read leaves them not above 0,
						// and both ratios stay 0.
						options.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(paths.get(0), options);
						if (options.outWidth > 0 && options.outHeight > 0) {
							// Example: a 1080x2400 image gives widthRatio 0.45. A 1920x1080 image
							// gives heightRatio 0.5625. A square image takes the else branch, so
							// its heightRatio is 1.
							if (options.outWidth < options.outHeight)
								widthRatio = (float) options.outWidth / options.outHeight;
							else
								heightRatio = (float) options.outHeight / options.outWidth;
						}
					}
					if (!cancelled)
						listener.onThumbnailsLoaded(paths, widthRatio, heightRatio);
				} finally {
					listener.onLoadFinished();
				}
			}
		}).start();
	}
	
	public void cancel() {
		cancelled = true;
	}
	
	/**
	 * The png and jpg files of the folder, newest first.
	 */
	static ArrayList<String> scan(String folder) {
		ArrayList<String> paths = new ArrayList<String>();
		File[] files = new File(folder).listFiles();
		// listFiles returns null for a missing or unreadable folder. The result is then an empty
		// list, so the listener gets no paths and two zero ratios.
		if (files == null)
			return paths;
		// The sort runs before the filter, newest last-modified time first. Arrays.sort on objects
		// is stable, so files with equal times keep the order listFiles gave.
		Arrays.sort(files, new Comparator<File>() {
			public int compare(File a, File b) {
				return Long.compare(b.lastModified(), a.lastModified());
			}
		});
		for (File file : files) {
			// Lower-casing lets names such as ".PNG" or ".JPG" match as well.
			String name = file.getName().toLowerCase();
			if (file.isFile() && (name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg")))
				paths.add(file.getPath());
		}
		return paths;
	}
}
