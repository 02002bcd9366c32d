/*
 * Builds AlertDialog builders whose custom view ends with a "don't show again" box, and keeps the
 * folder browser's views. The public fields are shared state: each createDialog replaces
 * dontShowAgain, so only the most recent dialog's box can be read, and listFolder needs context,
 * pathText and folderList set before it runs. release drops those references but keeps the folder
 * strings.
 */
package ibnn.tools.screenshots;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Builds the app's dialogs, each with a "don't show again" box that the caller reads when a button
 * is pressed, and holds the state of the settings page's folder browser.
 */
public final class DialogFactory {
	public CheckBox dontShowAgain;
	
	// Folder browser
	public Context context;
	public DialogInterface.OnClickListener listener;
	public String startFolder;
	public String currentFolder;
	public LinearLayout contentLayout;
	public TextView pathText;
	public TextView infoText;
	public ListView folderList;
	
	public AlertDialog.Builder createDialog(Context context, String title, String message) {
		LinearLayout layout = StateHelper.createSection(context);
		int pad = DeviceUtils.dpToPx(context, 10);
		layout.setPadding(pad, pad, pad, pad);
		// An empty message adds no text view, leaving the box alone in the layout.
		if (!message.equals(""))
			layout.addView(StateHelper.createTextView(context, message));
		dontShowAgain = new CheckBox(context);
		dontShowAgain.setText(R.string.don_t_show_again);
		layout.addView(dontShowAgain);
		// The caller adds the buttons and shows the builder.
		return new AlertDialog.Builder(context).setTitle(title).setView(layout);
	}
	
	public AlertDialog.Builder messageDialog(Context context, String title, String message) {
		return createDialog(context, title, message);
	}
	
	/**
	 * A dialog with a seek bar at progress out of max above the box.
	 */
	public AlertDialog.Builder seekBarDialog(Context context, String title, int progress, int max, SeekBar.OnSeekBarChangeListener seekListener) {
		AlertDialog.Builder builder = createDialog(context, title, "");
		SeekBar seekBar = new SeekBar(context);
		seekBar.setMax(max);
		seekBar.setProgress(progress);
		seekBar.setOnSeekBarChangeListener(seekListener);
		((LinearLayout) dontShowAgain.getParent()).addView(seekBar, 0);
		return builder;
	}
	
	/**
	 * Shows the sub-folders of path, with ".." first as the way up while there is a parent.
	 */
	public void listFolder(String path) {
		File folder = new File(path);
		try {
			// If the canonical form cannot be found, the path is used as given.
			folder = folder.getCanonicalFile();
		} catch (Exception e) {
		}
		currentFolder = folder.getPath();
		pathText.setText(currentFolder);
		
		ArrayList<String> names = new ArrayList<String>();
		// listFiles gives null for an unreadable folder, so the list then holds only "..", or
		// nothing at the root.
		File[] files = folder.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory() && !file.isHidden())
					names.add(file.getName());
			}
		}
		// Sorted before ".." is inserted, so ".." stays first whatever the names.
		Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
		if (folder.getParentFile() != null)
			names.add(0, "..");
		folderList.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, names));
	}
	
	public void release() {
		dontShowAgain = null;
		context = null;
		listener = null;
		contentLayout = null;
		pathText = null;
		infoText = null;
		folderList = null;
	}
}
