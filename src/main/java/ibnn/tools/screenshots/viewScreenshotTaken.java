/*
 * Shows one saved image fitted to the screen and titled with its file name. Static helpers let
 * other screens add delete and save as to a selection menu and start save as. Delete is only added
 * to the menu; handleSelectionItem answers false for it, so the caller has to act on it.
 */
package ibnn.tools.screenshots;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;

/**
 * The viewer: shows the screenshot in the extra IMAGE_PATH (IMAGES holds the list it came from,
 * IMAGE_POSITION its place there).
 */
public class viewScreenshotTaken extends Activity {
	static final int ITEM_DELETE = 3;
	static final int ITEM_SAVE_AS = 4;
	
	ImageView imageView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Theme and locale are applied before super.onCreate, so the window and its title already
		// use them.
		ThemeHelper.apply(this);
		super.onCreate(savedInstanceState);
		String path = getIntent().getStringExtra("IMAGE_PATH");
		imageView = new ImageView(this);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// Without IMAGE_PATH the activity shows an empty view and keeps the default title.
		if (path != null) {
			setTitle(new File(path).getName());
			int[] size = ConfigUtils.getScreenSize(this);
			// The loader gets the screen's width and height. A null result leaves the view empty
			// while the title stays set.
			Bitmap bitmap = ConfigUtils.loadBitmap(path, size[0], size[1]);
			if (bitmap != null)
				imageView.setImageBitmap(bitmap);
		}
		setContentView(imageView);
	}
	
	/**
	 * Adds the actions for selected screenshots: delete (item id 3, handled by the caller) and save
	 * as.
	 */
	public static void prepareSelectionMenu(Activity activity, ArrayList<String> selected, Menu menu) {
		menu.add(0, ITEM_DELETE, 0, R.string.delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(0, ITEM_SAVE_AS, 0, R.string.save_as).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}
	
	/**
	 * Runs save as: asks the system for a new document through the fragment with request code 42,
	 * and the fragment copies the first selected file there. Returns whether the item was handled.
	 */
	public static boolean handleSelectionItem(Context context, ArrayList<String> selected, MenuItem item, Activity activity, Fragment fragment) {
		// Any other item, and save as with nothing selected, return false so the caller can handle
		// them. With several files selected, only the first is offered.
		if (item.getItemId() != ITEM_SAVE_AS || selected.isEmpty())
			return false;
		String name = new File(selected.get(0)).getName();
		Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		// A name that does not end in .png is offered as image/jpeg, and the file name is proposed
		// as the title of the new document.
		intent.setType(name.toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg");
		intent.putExtra(Intent.EXTRA_TITLE, name);
		// Started through the fragment, so the fragment's onActivityResult receives request code
		// 42.
		fragment.startActivityForResult(intent, 42);
		return true;
	}
}
