/*
 * Tests the settings page under Robolectric by finding views through their visible text rather
 * than their ids. find walks the view tree for a label. next takes the sibling after it, the
 * label's switch or spinner. field takes the first child of a button's row. click and select act
 * and then drain the main looper. open starts the app with a given method value, opens settings
 * through menu item 1 and returns the window's root view. The tests check stored preferences,
 * broadcasts, the folder browser, reset, detection progress, saving on leave and the large-screen
 * dialog.
 */
package ibnn.tools.screenshots;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The settings page as the start page's Settings menu item opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsPageTest {
	/**
	 * JUnit builds a new instance for each test, so every test gets its own store over the
	 * application's preferences.
	 */
	PreferenceStore prefs = new PreferenceStore(RuntimeEnvironment.getApplication());
	viewStart1 start;
	Intent intent;
	ActivityController<viewSettings> page;
	ServiceController<serviceAll> service;
	
	@After
	public void tearDown() {
		// Only the tests that create the service need it destroyed.
		if (service != null)
			service.destroy();
		// the large screen shows the grid beside the start page
		TestSupport.releaseImageLoader();
	}
	
	/** Starts the app and opens its settings page through menu item 1. */
	View open(int methodFound) {
		start = TestSupport.startApp(methodFound);
		shadowOf(start).clickMenuItem(1);
		// The start page launches settings for a result. The intent is kept so a test can later
		// hand the result back to the start page.
		intent = shadowOf(start).getNextStartedActivityForResult().intent;
		page = Robolectric.buildActivity(viewSettings.class, intent).setup();
		// Lets work that setup posted, such as filling spinners and rows, run before any view is
		// inspected.
		idle();
		return page.get().getWindow().getDecorView();
	}
	
	SettingsFragment frag() {
		return (SettingsFragment) page.get().getFragmentManager().findFragmentByTag("settings");
	}
	
	static void idle() {
		// Runs every task already queued on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	/** The view with this text, or null. */
	static TextView find(View v, String text) {
		// A depth-first search that returns the first view whose whole text equals the given text,
		// so partial labels never match.
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
			return (TextView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			TextView t = find(((ViewGroup) v).getChildAt(i), text);
			if (t != null)
				return t;
		}
		return null;
	}
	
	/** The view after this one in its row or group: a label's switch or spinner. */
	static <T extends View> T next(View v) {
		// Assumes the control sits directly after its label in the same parent, with an unchecked
		// cast to T. If the label is the last child, getChildAt returns null.
		ViewGroup p = (ViewGroup) v.getParent();
		return (T) p.getChildAt(p.indexOfChild(v) + 1);
	}
	
	/** The text field in front of this button. */
	static TextView field(View root, String button) {
		// The text field must be child 0 of the row that holds the button.
		return (TextView) ((ViewGroup) find(root, button).getParent()).getChildAt(0);
	}
	
	static String selected(View root, String label) {
		// Reads the text of the view the spinner displays for its current selection, which is what
		// a user would see.
		return ((TextView) ((Spinner) next(find(root, label))).getSelectedView()).getText().toString();
	}
	
	static void select(View root, String label, int position) {
		((Spinner) next(find(root, label))).setSelection(position);
		idle();
	}
	
	/** Clicks the button with this text, or the row of this label. */
	static void click(View root, String text) {
		View v = find(root, text);
		(v.hasOnClickListeners() ? v : (View) v.getParent()).performClick();
		idle();
	}
	
	@Test
	public void pageShowsAndStoresSettings() {
		// Stored before open, so the page must show it when it builds its views.
		prefs.putBoolean("sett_savesilently", true);
		View root = open(1);
		service = Robolectric.buildService(serviceAll.class).create();
		// The switch starts checked. Clicking its row must store false and broadcast an action
		// whose "what" is "notificationicon".
		Switch icon = next(find(root, "Notification icon"));
		assertTrue(icon.isChecked());
		click(root, "Notification icon");
		assertFalse(prefs.getBoolean("sett_notificationicon_show", true));
		Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals("ibnn.tools.screenshots.action", sent.getAction());
		assertEquals("notificationicon", sent.getStringExtra("what"));
		Switch silent = next(find(root, "Save silently"));
		assertTrue(silent.isChecked());
		// setChecked without a click must also store the change, so storing cannot depend on a
		// click alone.
		silent.setChecked(false);
		assertFalse(prefs.getBoolean("sett_savesilently", true));
		click(root, "Vibrate");
		assertFalse(prefs.getBoolean("sett_notification_vibrate", true));
		// Spinner position 3 of Rotate must store 180.
		select(root, "Rotate", 3);
		assertEquals(180, prefs.getInt("sett_screenshot_rotate", 0));
		// countdown hides at timeout 0
		View countdown = (View) find(root, "Countdown").getParent();
		assertEquals(View.GONE, countdown.getVisibility());
		// Position 5 of Timeout must store 5 and show the Countdown row. Going back to 0 must hide
		// it again.
		select(root, "Timeout", 5);
		assertEquals(5, prefs.getInt("sett_timeout", 0));
		assertEquals(View.VISIBLE, countdown.getVisibility());
		select(root, "Timeout", 0);
		assertEquals(View.GONE, countdown.getVisibility());
		// no method found yet: no timeout, countdown or vibrate
		root = open(0);
		assertNull(find(root, "Timeout"));
		assertNull(find(root, "Countdown"));
		assertNull(find(root, "Vibrate"));
	}
	
	@Test
	public void storageRowsFolderBrowserAndHelp() throws Exception {
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "browse");
		new File(dir, "a").mkdirs();
		new File(dir, "b").mkdirs();
		new File(dir, "f.txt").createNewFile();
		// The path is stored with a trailing slash, the same form the browser writes back.
		prefs.putString("sett_ssdir", dir.getPath() + "/");
		View root = open(1);
		View rows = (View) find(root, "Save location").getParent();
		// Custom acts as a toggle: the first click turns it off, hides the folder rows and stores
		// false, and the second click shows the rows again.
		click(root, "Custom");
		assertEquals(View.GONE, rows.getVisibility());
		assertFalse(prefs.getBoolean("sett_save_custom", true));
		click(root, "Custom");
		assertEquals(View.VISIBLE, rows.getVisibility());
		
		click(root, "Browse");
		AlertDialog browser = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = frag().folderBrowser.folderList;
		// The three entries are an entry at position 0 plus the folders a and b. The file f.txt is
		// not listed. Inside the empty folder a, only position 0 remains, and clicking it returns
		// to dir.
		assertEquals(3, list.getCount());
		assertEquals("a", list.getItemAtPosition(1));
		list.performItemClick(null, 1, 0);
		assertEquals(new File(dir, "a").getPath(), frag().folderBrowser.pathText.getText().toString());
		assertEquals(1, list.getCount());
		list.performItemClick(null, 0, 0);
		assertEquals(dir.getPath(), frag().folderBrowser.currentFolder);
		// Position 2 is b. Confirming writes dir/b/, with a trailing slash, into the field.
		list.performItemClick(null, 2, 0);
		browser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		TextView folder = field(root, "Browse");
		assertEquals(dir.getPath() + "/b/", folder.getText().toString());
		
		// a folder that cannot be written to (gone since it was listed) is refused
		click(root, "Browse");
		frag().folderBrowser.folderList.performItemClick(null, 1, 0);
		new File(dir, "a").delete();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("No write access to this folder", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(dir.getPath() + "/b/", folder.getText().toString());
		
		click(root, "Browse");
		browser = ShadowAlertDialog.getLatestAlertDialog();
		browser.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(browser.isShowing());
		
		// Help previews the file name for the typed pattern, with %year% replaced by the current
		// year and ".png" appended.
		field(root, "Help").setText("shot_%year%");
		click(root, "Help");
		String info = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(info, info.startsWith("File name:\nshot_" + Calendar.getInstance().get(Calendar.YEAR) + ".png\n"));
	}
	
	@Test
	public void resetClearsDontShowAgain() {
		// Reset must set every one of these flags to false and confirm with a toast.
		String[] keys = { "mssg_dodel3fe", "mssg_sendeertre", "mssg_zipnamesdfo4t4", "mssg_icssdahu3", "set_shake_ewhjifu4", "set_folderlistener_w4tr3" };
		for (String key : keys)
			prefs.putBoolean(key, true);
		click(open(1), "Reset");
		for (String key : keys)
			assertFalse(key, prefs.getBoolean(key, true));
		assertEquals("Done!", ShadowToast.getTextOfLatestToast());
	}
	
	@Test
	public void detectShowsProgressThatCancelStops() {
		// No idle before the cancel: the scan waits on the main looper for its window capture.
		find(open(1), "Detect").performClick();
		// The progress helper must be running while the dialog is shown. Cancelling the dialog
		// must stop both, and the scan thread must end within 5 s.
		ProgressHelper progress = frag().progressDialog;
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ProgressDialog);
		assertTrue(dialog.isShowing());
		assertTrue(progress.isRunning());
		dialog.cancel();
		idle();
		assertFalse(progress.isRunning());
		assertFalse(dialog.isShowing());
		Thread scan = frag().scanThread;
		assertTrue(TestSupport.idleUntil(() -> !scan.isAlive(), 5000));
	}
	
	@Test
	public void leavingSavesFolderAndNameAndStartPageApplies() {
		File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "new/dir");
		View root = open(1);
		// Neither the folder nor the name is saved when typed. Both must be saved when the page is
		// left.
		field(root, "Browse").setText(folder.getPath());
		field(root, "Help").setText("x_%day%");
		select(root, "Theme", 2);
		assertEquals("light_red_1", prefs.getString("settings_themetype", ""));
		// finish comes first so the page is leaving, then the lifecycle runs down to destroy.
		// After that the missing folder must exist, and the stored path must carry a trailing
		// slash.
		page.get().finish();
		page.pause().stop().destroy();
		assertTrue(folder.isDirectory());
		assertEquals(folder.getPath() + "/", prefs.getString("sett_ssdir", ""));
		assertEquals("x_%day%", prefs.getString("sett_ssfilename", ""));
		assertEquals(Activity.RESULT_OK, shadowOf(page.get()).getResultCode());
		// Returning RESULT_OK after a theme change must make the start page finish, so that it can
		// restart with the new theme.
		shadowOf(start).receiveResult(intent, Activity.RESULT_OK, null);
		// the theme changed: the start page restarts itself
		assertTrue(start.isFinishing());
	}
	
	@Test
	@Config(qualifiers = "large")
	public void largeScreenDialogAppliesOnClose() {
		start = TestSupport.startApp(1);
		shadowOf(start).clickMenuItem(1);
		idle();
		SettingsFragment dialog = (SettingsFragment) start.getFragmentManager().findFragmentByTag("settingsdialog");
		assertTrue(dialog.isDialog);
		View root = dialog.getDialog().getWindow().getDecorView();
		select(root, "Theme", 2);
		dialog.getDialog().cancel();
		idle();
		assertTrue(start.isFinishing());
	}
	
	@Test
	public void storedValuesSelectedAndFolderSavedOnlyWhenUsable() throws Exception {
		prefs.putInt("sett_screenshot_rotate", 90);
		prefs.putString("settings_themetype", "light_red_1");
		prefs.putString("sett_language1", "de");
		prefs.putString("sett_screenshot_switchcolors", "g-b");
		prefs.putString("sett_imageformat", "jpg");
		prefs.putInt("sett_timeout", 10);
		prefs.putInt("screenshotmethodfound", 1);
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "file");
		file.createNewFile();
		File dir = RuntimeEnvironment.getApplication().getCacheDir();
		String[] typed = { dir.getPath(), file.getPath() + "/sub" };
		for (int i = 0; i < typed.length; i++) {
			page = Robolectric.buildActivity(viewSettings.class).setup();
			idle();
			View root = page.get().getWindow().getDecorView();
			if (i == 0) {
				// Only round 0 checks that each stored value is shown as its spinner's selection.
				assertEquals("90°", selected(root, "Rotate"));
				assertEquals("Red", selected(root, "Theme"));
				assertEquals("DE: German", selected(root, "Language"));
				assertEquals("Green - Blue", selected(root, "Switch colours"));
				assertEquals("JPG", selected(root, "Image format"));
				assertEquals("10 seconds", selected(root, "Timeout"));
			}
			field(root, "Browse").setText(typed[i]);
			page.pause().stop().destroy();
			// the existing folder is saved; one that cannot be made leaves it
			assertEquals(dir.getPath() + "/", prefs.getString("sett_ssdir", ""));
		}
	}
}
