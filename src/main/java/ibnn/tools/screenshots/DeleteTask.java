/*
 * Deletes files on a new thread, then asks the media store to rescan the paths and reports back.
 * Every Listener call runs on that thread, so a listener that touches views must post to the UI
 * thread.
 */
package ibnn.tools.screenshots;

import android.content.Context;
import android.util.SparseBooleanArray;

import java.io.File;
import java.util.ArrayList;

/**
 * Deletes the given files off the UI thread, tells the media store, then reports the grid
 * positions that were selected so the grid can drop them.
 */
public final class DeleteTask {
	public interface Listener {
		void onDeleteStarted();
		
		void onItemsDeleted(SparseBooleanArray selected);
		
		void onDeleteFinished();
	}
	
	final ArrayList<String> paths;
	final SparseBooleanArray selected;
	final Listener listener;
	final ScreenshotScanner scanner;
	
	public DeleteTask(Context context, ArrayList<String> paths, SparseBooleanArray selected, Listener listener, ScreenshotScanner scanner) {
		// Copies, so later changes to the caller's list or selection do not change what this run
		// deletes or reports.
		this.paths = new ArrayList<String>(paths);
		this.selected = selected.clone();
		this.listener = listener;
		this.scanner = scanner;
	}
	
	public void start() {
		new Thread(new Runnable() {
			public void run() {
				listener.onDeleteStarted();
				try {
					for (String path : paths)
						new File(path).delete();
					if (scanner != null)
						scanner.scan(paths.toArray(new String[0]));
					listener.onItemsDeleted(selected);
				} finally {
					// Runs even if deleting or scanning throws; onItemsDeleted is skipped then.
					listener.onDeleteFinished();
				}
			}
		}).start();
	}
}
