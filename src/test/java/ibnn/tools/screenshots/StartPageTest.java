/*
 * Tests the start page under Robolectric. Each case is set up by writing preferences before
 * launch, through TestSupport.startApp or launch, which creates and starts the activity without
 * running posted results. page finds the fragment tagged "start", shown tests for VISIBLE, and
 * press clicks a button of the latest alert dialog and drains the looper. The tests cover launch
 * counters and prompts, re-detection after a device change, which sections show, switches that
 * store values and broadcast them, starting and stopping the service, consent, menu items, theme
 * and language restarts, the screenshots pane refresh and prompt timing.
 */
package ibnn.tools.screenshots;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Looper;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Switch;

import ibnn.tools.screenshots.common.AppInfo;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The start page as the launcher opens it: viewStart1 with SettingsFragment2.
 */
@RunWith(RobolectricTestRunner.class)
public class StartPageTest {
	/**
	 * JUnit creates a new instance per test, so each test gets a fresh store over the
	 * application's preferences.
	 */
	Application app = RuntimeEnvironment.getApplication();
	PreferenceStore prefs = new PreferenceStore(app);
	ServiceController<serviceAll> service;
	
	@After
	public void tearDown() {
		if (service != null)
			service.destroy();
		TestSupport.releaseImageLoader();
	}
	
	static SettingsFragment2 page(Activity a) {
		return (SettingsFragment2) a.getFragmentManager().findFragmentByTag("start");
	}
	
	static boolean shown(View v) {
		// Only VISIBLE counts. INVISIBLE and GONE both give false.
		return v.getVisibility() == View.VISIBLE;
	}
	
	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}
	
	static void press(int button) {
		// Draining the looper lets the click's posted effects happen before the caller asserts.
		dialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	static String started(Intent i) {
		return i.getComponent().getClassName();
	}
	
	@Test
	@Config(qualifiers = "large")
	public void launchShowsPageListAndDuePrompt() {
		// Launch count 4 must become 5. The rate counter at 20 with lastshown 1 makes the rate
		// prompt due, so launching shows it and resets the counter to 0.
		prefs.putInt("started_app", 4);
		PreferenceStore rate = new PreferenceStore(app, "apprater1");
		rate.putInt("startedinbetween", 20);
		rate.putLong("lastshown", 1);
		viewStart1 a = TestSupport.startApp(1);
		// On a large screen, the screenshots fragment fills the right pane beside the start page.
		assertEquals(R.id.fragment_right, ((ScreenshotsFragment) a.getFragmentManager().findFragmentByTag("screenshots")).getId());
		assertEquals(5, prefs.getInt("started_app", 0));
		assertEquals(22, prefs.getString("unique_id_gen", "").length());
		assertEquals(0, rate.getInt("startedinbetween", -1));
		// Accepting the prompt stores didclickrate and opens the app's store page.
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(rate.getBoolean("didclickrate", false));
		assertEquals("market://details?id=" + app.getPackageName(), shadowOf(a).getNextStartedActivity().getDataString());
		// Large screen: the settings as a dialog.
		shadowOf(a).clickMenuItem(1);
		// Makes the pending dialog-fragment transaction run before the lookup.
		a.getFragmentManager().executePendingTransactions();
		assertTrue(a.getFragmentManager().findFragmentByTag("settingsdialog") instanceof SettingsFragment);
	}
	
	// Created and started only: the looper has not run the detection's posted result yet.
	ActivityController<viewStart1> launch(int found, int sdk, int root) {
		// These values are written before create, so the activity reads them during creation.
		prefs.putInt("screenshotmethodfound", found);
		prefs.putInt("getlastsdk", sdk);
		prefs.putInt("getlastroot", root);
		return Robolectric.buildActivity(viewStart1.class).create().start();
	}
	
	@Test
	public void deviceChangeResetsMethodThenMenuRefreshes() {
		// A stored SDK one below the current one counts as a device change. The new SDK is stored
		// at create, and the page shows its detecting section until detection ends, which may take
		// up to 30 s. After that, menu item 3 exists.
		ActivityController<viewStart1> c = launch(1, Build.VERSION.SDK_INT - 1, 0);
		SettingsFragment2 p = page(c.get());
		assertEquals(Build.VERSION.SDK_INT, prefs.getInt("getlastsdk", 0));
		assertTrue(shown(p.detectingSection) && !shown(p.controlsSection));
		c.postCreate(null).resume().visible();
		assertTrue(TestSupport.idleUntil(() -> shown(p.controlsSection), 30000));
		assertNotNull(shadowOf(c.get()).getOptionsMenu().findItem(3));
		// A stored root value of 1 is reset to 0 at create and triggers detection again, even with
		// an unchanged SDK.
		c = launch(1, Build.VERSION.SDK_INT, 1);
		assertEquals(0, prefs.getInt("getlastroot", -1));
		SettingsFragment2 q = page(c.get());
		assertTrue(shown(q.detectingSection));
		assertTrue(TestSupport.idleUntil(() -> shown(q.controlsSection), 30000));
	}
	
	@Test
	public void stateSwitchShowsTriggersOrButtonHelp() {
		// Both flags start true. Robolectric offers no accelerometer and no camera key here, so
		// the rows are never built and both flags are forced back to false.
		prefs.putBoolean("sett_shake_enable", true);
		prefs.putBoolean("sett_buttoncamera_enable", true);
		SettingsFragment2 p = page(TestSupport.startApp(1));
		assertTrue(shown(p.triggersSection) && shown(p.controlsSection));
		assertFalse(shown(p.icsSection) || shown(p.loadingSection));
		// No accelerometer, no camera key: no rows, flags forced off.
		assertNull(p.shakeSwitch);
		assertNull(p.cameraButtonSwitch);
		assertFalse(prefs.getBoolean("sett_shake_enable", true) || prefs.getBoolean("sett_buttoncamera_enable", true));
		prefs.putBoolean("sett_overlayicon_enable", true);
		prefs.putBoolean("sett_power_enable", true);
		// With method value 0, the ics section shows instead of the triggers, and the overlay and
		// power flags are forced to false.
		p = page(TestSupport.startApp(0));
		assertTrue(shown(p.icsSection) && shown(p.controlsSection));
		assertFalse(shown(p.triggersSection) || shown(p.loadingSection));
		assertFalse(prefs.getBoolean("sett_overlayicon_enable", true) || prefs.getBoolean("sett_power_enable", true));
	}
	
	@Test
	public void switchesShowStoreAndTellRunningService() {
		// Adds an accelerometer so that the shake row is built.
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		// A camera key on the "any device" id -1 that KeyCharacterMap.deviceHasKey asks about.
		ReflectionHelpers.callInstanceMethod(Shadow.extract(app.getSystemService(Context.INPUT_SERVICE)), "addDeviceKeys",
			ClassParameter.from(int.class, -1), ClassParameter.from(int[].class, new int[] { KeyEvent.KEYCODE_CAMERA }));
		prefs.putBoolean("sett_overlayicon_enable", true);
		prefs.putBoolean("sett_serviceiconclick_enable", false);
		prefs.putBoolean("sett_buttoncamera_enable", true);
		prefs.putBoolean("sett_folderlistener_enable", false);
		prefs.putBoolean("set_folderlistener_w4tr3", true);
		SettingsFragment2 p = page(TestSupport.startApp(1));
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Before the service runs, a change is stored but not broadcast.
		p.powerSwitch.setChecked(true);
		assertTrue(prefs.getBoolean("sett_power_enable", false));
		assertTrue(sent.isEmpty());
		service = Robolectric.buildService(serviceAll.class).create();
		// Camera: the service reads it on a press.
		assertTrue(p.cameraButtonSwitch.isChecked());
		((View) p.cameraButtonSwitch.getParent()).performClick();
		// Even with the service running, the camera switch only stores its value and sends no
		// broadcast.
		assertFalse(prefs.getBoolean("sett_buttoncamera_enable", true) || sent.size() > 0);
		String[][] rows = { { "sett_overlayicon_enable", "overlayicon" }, { "sett_serviceiconclick_enable", "notificationicon" },
			{ "sett_folderlistener_enable", "folderlistener" }, { "sett_power_enable", "power" } };
		Switch[] switches = { p.overlayIconSwitch, p.notificationIconSwitch, p.folderListenerSwitch, p.powerSwitch };
		for (int i = 0; i < rows.length; i++) {
			boolean on = switches[i].isChecked();
			// The default !on makes a missing key fail the check rather than match by chance.
			assertEquals(prefs.getBoolean(rows[i][0], !on), on);
			((View) switches[i].getParent()).performClick();
			assertEquals(!on, prefs.getBoolean(rows[i][0], on));
			Intent last = sent.get(sent.size() - 1);
			assertEquals(app.getPackageName() + ".action", last.getAction());
			assertEquals(rows[i][1], last.getStringExtra("what"));
		}
		// Shake's threshold dialog stores when the drag ends.
		p.shakeSwitch.setChecked(true);
		assertEquals("shake", sent.get(sent.size() - 1).getStringExtra("what"));
		// The threshold seek bar is the first child of the parent that holds the dialog's
		// don't-show-again box.
		SeekBar bar = (SeekBar) ((ViewGroup) p.dialogs.dontShowAgain.getParent()).getChildAt(0);
		bar.setProgress(7);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		// Progress 7 must be stored as MIN_THRESHOLD + 7 only when the drag ends.
		assertEquals(ShakeConfig.MIN_THRESHOLD + 7, prefs.getInt("sett_shake_threshold1", 0));
		p.dialogs.dontShowAgain.setChecked(true);
		press(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(prefs.getBoolean("set_shake_ewhjifu4", false));
		// Button-combination help until closed with the box checked.
		prefs.putBoolean("set_folderlistener_w4tr3", false);
		// Turning the switch off and on again brings back the help, because its flag was just
		// cleared.
		p.folderListenerSwitch.setChecked(false);
		p.folderListenerSwitch.setChecked(true);
		assertTrue(dialog().isShowing());
		p.dialogs.dontShowAgain.setChecked(true);
		press(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(prefs.getBoolean("set_folderlistener_w4tr3", false));
	}
	
	@Test
	public void startButtonStartsAndStopsService() {
		SettingsFragment2 p = page(TestSupport.startApp(1));
		// The first click starts serviceAll and relabels the button to stop. Once the service
		// exists, the second click stops it and restores the start label.
		p.captureButton.performClick();
		assertEquals(serviceAll.class.getName(), started(shadowOf(app).getNextStartedService()));
		assertEquals(app.getString(R.string.stop_capture), p.captureButton.getText().toString());
		service = Robolectric.buildService(serviceAll.class).create();
		p.captureButton.performClick();
		assertEquals(serviceAll.class.getName(), started(shadowOf(app).getNextStoppedService()));
		assertEquals(app.getString(R.string.start_capture), p.captureButton.getText().toString());
	}
	
	@Test
	public void helpOrConsentComesBeforeStart() {
		// Method value 0: the first click only shows help. Confirming with the box checked stores
		// the flag and then starts the service.
		SettingsFragment2 p = page(TestSupport.startApp(0));
		p.captureButton.performClick();
		assertNull(shadowOf(app).getNextStartedService());
		p.dialogs.dontShowAgain.setChecked(true);
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(prefs.getBoolean("mssg_icssdahu3", false));
		assertNotNull(shadowOf(app).getNextStartedService());
		// With this capture type, the click first asks for consent through an activity for result,
		// and the service starts only once RESULT_OK arrives.
		prefs.putString("sett_capturemethod_type", "noroot17");
		viewStart1 a = TestSupport.startApp(1);
		page(a).captureButton.performClick();
		ShadowActivity.IntentForResult consent = shadowOf(a).getNextStartedActivityForResult();
		assertNull(shadowOf(app).getNextStartedService());
		Intent data = new Intent("consent");
		shadowOf(a).receiveResult(consent.intent, Activity.RESULT_OK, data);
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(Activity.RESULT_OK, start.getIntExtra("result-code", 0));
		// The consent result's code and the very same Intent instance are passed to the service as
		// "result-code" and "data".
		assertSame(data, start.getParcelableExtra("data"));
	}
	
	@Test
	public void menuAndNoMethodButtons() {
		viewStart1 a = TestSupport.startApp(1);
		ShadowActivity sa = shadowOf(a);
		sa.clickMenuItem(1);
		// Menu item 1 starts settings for a result with request code 5.
		assertEquals(5, sa.getNextStartedActivityForResult().requestCode);
		assertEquals(viewSettings.class.getName(), started(sa.getNextStartedActivity()));
		sa.clickMenuItem(2);
		assertEquals(viewStart2.class.getName(), started(sa.getNextStartedActivity()));
		sa.clickMenuItem(3);
		assertEquals(app.getString(R.string.rate_five_stars), shadowOf(dialog()).getTitle());
		sa.clickMenuItem(6);
		// Menu item 6 starts a chooser, and the inner intent it wraps must be addressed to
		// AppInfo.contactEmail.
		Intent mail = sa.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] { AppInfo.contactEmail(a) }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		// The no-method page's buttons (shown only below SDK 14).
		page(a).noMethodSection.findViewById(R.id.Button01).performClick();
		Intent u = sa.getNextStartedActivity();
		assertEquals(Intent.ACTION_UNINSTALL_PACKAGE + " package:" + app.getPackageName(), u.getAction() + " " + u.getDataString());
		page(a).noMethodSection.findViewById(R.id.Button02).performClick();
		assertEquals(Intent.ACTION_CHOOSER, sa.getNextStartedActivity().getAction());
	}
	
	static int primary(Activity a) {
		// Resolves colorPrimary through the activity's theme. For a color, data holds the ARGB
		// value.
		TypedValue v = new TypedValue();
		a.getTheme().resolveAttribute(android.R.attr.colorPrimary, v, true);
		return v.data;
	}
	
	@Test
	public void settingsResultRechecksOrRestartsThemed() {
		viewStart1 a = TestSupport.startApp(1);
		shadowOf(a).clickMenuItem(1);
		// With the method value reset to 0, the settings result makes the page check again and
		// show its ics section, without finishing.
		prefs.putInt("screenshotmethodfound", 0);
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, null);
		assertTrue(shown(page(a).icsSection) && !a.isFinishing());
		shadowOf(a).clickMenuItem(1);
		prefs.putString("settings_themetype", "light_red_1");
		prefs.putString("sett_language1", "en_GB");
		// A changed theme and language make the page finish and restart with the same intent.
		// Every activity then built must use the red theme's primary color and the en_GB locale.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, null);
		assertTrue(a.isFinishing());
		Intent again = shadowOf(a).getNextStartedActivity();
		assertEquals(a.getIntent(), again);
		Activity[] all = { Robolectric.buildActivity(viewStart1.class, again).create().get(), Robolectric.buildActivity(viewStart2.class).create().get(),
			Robolectric.buildActivity(viewSettings.class).create().get(), Robolectric.buildActivity(viewScreenshotTaken.class).create().get() };
		for (Activity b : all) {
			assertEquals(0xFFD32F2F, primary(b));
			assertEquals("en_GB", b.getResources().getConfiguration().getLocales().get(0).toString());
		}
	}
	
	@Test
	@Config(qualifiers = "large")
	public void folderChangeRefreshesScreenshotsPane() {
		viewStart1 a = TestSupport.startApp(1);
		ScreenshotsFragment shots = (ScreenshotsFragment) a.getFragmentManager().findFragmentByTag("screenshots");
		Object loader = shots.loader;
		// A last load time of 0 means no reload is throttled. Changing to a custom folder and
		// applying the settings must replace the pane's loader object.
		shots.lastLoadTime = 0;
		prefs.putBoolean("sett_save_custom", true);
		prefs.putString("sett_ssdir", app.getFilesDir() + "/shots/");
		page(a).applySettingsChanges();
		assertNotSame(loader, shots.loader);
	}
	
	@Test
	public void promptsAreDueAfterLaunchesAndTime() {
		PreferenceStore rate = new PreferenceStore(app, "apprater1");
		RateDialog dialog = new RateDialog();
		// Each isDue call counts a launch: the first call takes startedinbetween from 0 to 1.
		assertFalse(dialog.isDue(app));
		assertEquals(1, rate.getInt("startedinbetween", 0));
		// Both conditions must hold: enough launches and a lastshown older than WAIT_MS. LAUNCHES
		// - 2 fails even with an old time, and didclickrate blocks the prompt entirely.
		rate.putInt("startedinbetween", RateDialog.LAUNCHES - 1);
		assertFalse(dialog.isDue(app));
		long old = System.currentTimeMillis() - RateDialog.WAIT_MS - 1000;
		rate.putLong("lastshown", old);
		assertTrue(dialog.isDue(app));
		rate.putInt("startedinbetween", RateDialog.LAUNCHES - 2);
		assertFalse(dialog.isDue(app));
		rate.putBoolean("didclickrate", true);
		assertFalse(dialog.isDue(app));
		PreferenceStore share = new PreferenceStore(app, "socialmedia1");
		share.putInt("startedinbetween", ShareDialog.LAUNCHES);
		share.putLong("lastshown", old - ShareDialog.WAIT_MS);
		assertTrue(new ShareDialog().isDue(app));
		// Setting showagain to false turns the share prompt off even when both of its conditions
		// are met.
		share.putBoolean("showagain", false);
		assertFalse(new ShareDialog().isDue(app));
	}
}
