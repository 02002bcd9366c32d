/*
 * Robolectric tests that drive the app end to end. They cover capture method detection on the
 * start and settings pages, every trigger of the capture service and the files each one produces,
 * the steps after a capture, starting on boot, and the rules for file names, blank checks and
 * bitmap edits. tearDown destroys a service that a test left running, so its receivers, sensor
 * listener and overlay do not reach into the next test.
 */
package ibnn.tools.screenshots;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
	final Application app = RuntimeEnvironment.getApplication();
	final PreferenceStore prefs = new PreferenceStore(app);
	ServiceController<serviceAll> controller;
	
	@After
	public void tearDown() {
		TestSupport.releaseImageLoader();
		// Only a service that is still alive is destroyed. One test destroys its own, and
		// destroying it again would unregister its receivers a second time, which throws.
		if (controller != null && serviceAll.running)
			controller.destroy();
	}
	
	/**
	 * Depth-first search for the first TextView whose text equals text exactly. It returns null
	 * when nothing matches, so callers that click the result fail with a NullPointerException.
	 */
	static View find(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
			return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}
	
	/**
	 * The method chooser is recognised as the latest alert dialog whose list uses a SimpleAdapter.
	 * Any other dialog gives null, so the idleUntil calls keep waiting.
	 */
	static AlertDialog chooser() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.getListView() != null && dialog.getListView().getAdapter() instanceof SimpleAdapter ? dialog : null;
	}
	
	@Test
	public void startPageDetectsTheAppWindowMethod() {
		View decor = TestSupport.startApp(-1).getWindow().getDecorView();
		// Waits up to 10 seconds for the start page's method check to finish and show Start
		// capture. It then expects method 1 to be found and noroot16 to be stored.
		assertTrue(TestSupport.idleUntil(() -> find(decor, "Start capture") != null && find(decor, "Start capture").isShown(), 10000));
		assertEquals(1, prefs.getInt("screenshotmethodfound", -1));
		assertEquals("noroot16", prefs.getString("sett_capturemethod_type", ""));
	}
	
	@Test
	public void settingsPageDetectOffersTheWorkingMethodAndHelpPreviewsTheName() {
		// The counter is set to 4, so the help text must preview the next number, 5, without
		// storing it.
		prefs.putInt("screenshotmethodfound", 0);
		prefs.putString("sett_ssfilename", "x_%incrementalcounter%");
		prefs.putInt("sett_incrementalcounter", 4);
		viewSettings activity = Robolectric.buildActivity(viewSettings.class).setup().get();
		View decor = activity.getWindow().getDecorView();
		find(decor, "Detect").performClick();
		assertTrue(TestSupport.idleUntil(() -> chooser() != null, 10000));
		AlertDialog dialog = chooser();
		// A single row: in this environment only the app window method succeeds.
		assertEquals(1, dialog.getListView().getAdapter().getCount());
		Map<?, ?> item = (Map<?, ?>) dialog.getListView().getAdapter().getItem(0);
		assertEquals("Method App window", item.get("line1"));
		// The second line gives the time taken and the file size, such as "0.12 seconds (3.4 KB)".
		// The pattern also accepts exponent notation for very small times.
		assertTrue(item.get("line2").toString(), item.get("line2").toString().matches("[0-9.E-]+ seconds \\([0-9.]+ [KM]?B\\)"));
		assertTrue(item.get("img") instanceof Bitmap);
		shadowOf(dialog).clickOnItem(0);
		assertEquals("noroot16", prefs.getString("sett_capturemethod_type", ""));
		assertEquals(1, prefs.getInt("screenshotmethodfound", -1));
		
		find(decor, "Help").performClick();
		// Help fills in the pattern with counter 4 + 1, giving x_5.png, and leaves the stored
		// counter at 4.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("x_5.png"));
		assertEquals(4, prefs.getInt("sett_incrementalcounter", 0));
	}
	
	/**
	 * A solid red 20x30 PNG, used as the screenshot the system saved.
	 */
	static void write(File file) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
	
	/**
	 * Waits up to 5 seconds for shot_<n>.png; the pattern shot_%incrementalcounter% names the n-th
	 * capture this way.
	 */
	static void expectShot(File folder, int n) {
		assertTrue("shot " + n, TestSupport.idleUntil(() -> new File(folder, "shot_" + n + ".png").exists(), 5000));
	}
	
	@Test
	public void serviceTriggersCaptureUntilStopped() throws Exception {
		SensorManager sensors = (SensorManager) app.getSystemService(SensorManager.class);
		ShadowSensorManager sensorShadow = shadowOf(sensors);
		// The added accelerometer lets applyTriggers find a sensor and register the service as its
		// listener.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensorShadow.addSensor(accelerometer);
		prefs.putString("sett_ssfilename", "shot_%incrementalcounter%");
		prefs.putBoolean("sett_overlayicon_enable", true);
		prefs.putBoolean("sett_shake_enable", true);
		prefs.putBoolean("sett_savesilently", true);
		File system = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Screenshots");
		// The DCIM Screenshots folder is created so watchFolder can start on it; it is the second
		// observer.
		system.mkdirs();
		new File(ConfigUtils.getSaveFolder(app, prefs)).mkdirs();
		viewStart1 activity = TestSupport.startApp(1);
		find(activity.getWindow().getDecorView(), "Start capture").performClick();
		// Taken before the service is built, so the final check can show that destroy removed
		// every receiver the service added.
		int receivers = shadowOf(app).getRegisteredReceivers().size();
		// Built from the intent the start page sent; create runs applyTriggers with the switches
		// set above.
		controller = Robolectric.buildService(serviceAll.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		serviceAll service = controller.get();
		File folder = new File(ConfigUtils.getSaveFolder(app, prefs));
		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		
		// The notification's tap, as the system hands its intent to the service.
		Notification notification = shadowOf(notifications).getNotification(serviceAll.NOTIFICATION_ID);
		// The saved intent carries ACTION_CAPTURE, so this second start command captures shot 1.
		controller.withIntent(shadowOf(notification.contentIntent).getSavedIntent()).startCommand(0, 2);
		expectShot(folder, 1);
		service.overlayIcon.performClick();
		expectShot(folder, 2);
		// Under the threshold, over it, and again within the cooldown.
		for (float z : new float[] { 20, 30, 30 })
			sensorShadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { 0, 0, z }).build());
		expectShot(folder, 3);
		// The camera button counts only while its switch is on.
		app.sendBroadcast(new Intent(Intent.ACTION_CAMERA_BUTTON));
		// Used only to let the broadcast be delivered before the switch changes. With the switch
		// off, nothing is captured, so the next file is still shot 4.
		TestSupport.idleUntil(() -> false, 0);
		prefs.putBoolean("sett_buttoncamera_enable", true);
		app.sendBroadcast(new Intent(Intent.ACTION_CAMERA_BUTTON));
		expectShot(folder, 4);
		// The system saves a screenshot (Robolectric's FileObserver reports no CLOSE_WRITE, so the
		// test hands the observer the event); the app's own writes are left alone.
		write(new File(system, "Screenshot_1.png"));
		// Observer 1 watches the DCIM folder where the file was written, and its copy becomes
		// shot_5.png. Observer 0 is handed shot_1.png, a file the service wrote, which must not
		// produce another file.
		service.folderObservers.get(1).onEvent(FileObserver.CLOSE_WRITE, "Screenshot_1.png");
		service.folderObservers.get(0).onEvent(FileObserver.CLOSE_WRITE, "shot_1.png");
		expectShot(folder, 5);
		
		prefs.putBoolean("sett_power_enable", true);
		prefs.putBoolean("sett_notificationicon_show", false);
		// Power on and icon off, then the settings broadcast runs applyTriggers again. With no
		// projection live, the notification is cancelled and the power receiver is registered.
		app.sendBroadcast(new Intent(app.getPackageName() + ".action").putExtra("type", "updatesettings").putExtra("what", "power"));
		TestSupport.idleUntil(() -> false, 0);
		assertNull(shadowOf(notifications).getNotification(serviceAll.NOTIFICATION_ID));
		app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		expectShot(folder, 6);
		// An empty task queued behind any running work. Once it is done the worker is idle, so the
		// folder listing below is complete.
		Future<?> done = service.worker.submit(() -> {});
		TestSupport.idleUntil(done::isDone, 5000);
		String[] files = folder.list();
		Arrays.sort(files);
		// Exactly six files, so no trigger captured twice and the event for shot_1.png made
		// nothing.
		assertEquals("[shot_1.png, shot_2.png, shot_3.png, shot_4.png, shot_5.png, shot_6.png]", Arrays.toString(files));
		
		View overlay = service.overlayIcon;
		assertTrue(overlay.isAttachedToWindow());
		// destroy must undo every trigger: the overlay detached, the sensor listener removed,
		// receivers back to the earlier count, and no notification left.
		controller.destroy();
		assertFalse(DeviceUtils.isCaptureServiceRunning(app));
		assertFalse(overlay.isAttachedToWindow());
		assertFalse(sensorShadow.hasListener(service));
		assertEquals(receivers, shadowOf(app).getRegisteredReceivers().size());
		assertEquals(0, shadowOf(notifications).getAllNotifications().size());
	}
	
	@Test
	public void captureFollowsTheSettings() throws Exception {
		prefs.putString("sett_ssfilename", "shot_%incrementalcounter%");
		// Counter 4 and the jpg format make the capture shot_5.jpg. The 1-second timeout gives
		// exactly one countdown toast, "1".
		prefs.putInt("sett_incrementalcounter", 4);
		prefs.putString("sett_imageformat", "jpg");
		prefs.putInt("sett_screenshot_rotate", 90);
		prefs.putInt("sett_timeout", 1);
		prefs.putBoolean("sett_notification_toast", true);
		// The folder listener is off, so only the capture under test writes files.
		prefs.putBoolean("sett_folderlistener_enable", false);
		TestSupport.startApp(1);
		controller = Robolectric.buildService(serviceAll.class).create();
		controller.withIntent(new Intent(app, serviceAll.class).setAction(serviceAll.ACTION_CAPTURE)).startCommand(0, 1);
		File shot = new File(ConfigUtils.getSaveFolder(app, prefs), "shot_5.jpg");
		// Starting the viewer is the last step of afterCapture, so once it has happened the whole
		// capture has finished.
		assertTrue(TestSupport.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 5000));
		assertTrue(ShadowToast.showedToast("1"));
		assertTrue(ShadowToast.showedToast("Saved: " + shot.getPath()));
		assertEquals(5, prefs.getInt("sett_incrementalcounter", 0));
		int[] screen = ConfigUtils.getScreenSize(app);
		Bitmap bitmap = BitmapFactory.decodeFile(shot.getPath());
		// A 90 degree turn swaps the screen's width and height.
		assertEquals(screen[1], bitmap.getWidth());
		assertEquals(screen[0], bitmap.getHeight());
		// With a 90 degree turn, (x, y) goes to column height-1-y, row x. The screen pixel (100,
		// 20) therefore lands at (screen[1]-21, 100).
		assertEquals(0xFF3F51B5, bitmap.getPixel(screen[1] - 21, 100)); // the action bar at (100,20), turned
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(shot.getPath()));
		assertEquals(100, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());
		Intent viewer = shadowOf(app).getNextStartedActivity();
		assertEquals(shot.getPath(), viewer.getStringExtra("IMAGE_PATH"));
		assertEquals(Arrays.asList(shot.getPath()), viewer.getStringArrayListExtra("IMAGES"));
		assertTrue((viewer.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// The viewer opened from that intent titles itself with the file name.
		assertEquals("shot_5.jpg", Robolectric.buildActivity(viewScreenshotTaken.class, viewer).setup().get().getTitle());
	}
	
	@Test
	public void bootStartsTheServiceOnlyWhileSwitchedOn() {
		// With "sett_startonboot" unset, boot starts nothing. Once it is set, the next boot
		// broadcast starts serviceAll.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		TestSupport.idleUntil(() -> false, 0);
		assertNull(shadowOf(app).getNextStartedService());
		prefs.putBoolean("sett_startonboot", true);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		TestSupport.idleUntil(() -> false, 0);
		assertEquals(serviceAll.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
	
	@Test
	public void rules() {
		Calendar cal = new GregorianCalendar(2024, Calendar.JANUARY, 9, 7, 8, 9);
		cal.set(Calendar.MILLISECOND, 42);
		// Placeholders are zero-padded: day of year 009, milliseconds 042 and week 02. The counter
		// 12 is written as it is, and the format becomes the extension.
		assertEquals("2024-01-09_07.08.09_009_042_02_12.jpg", ConfigUtils.fileName("%year%-%month%-%day%_%hour%.%minute%.%second%_%dayofyear%_%millisecond%_%weekofyear%_%incrementalcounter%", cal, 12, "jpg"));
		// A pattern without placeholders keeps its text, and the format "auto" gives a .png name.
		assertEquals("a.png", ConfigUtils.fileName("a", cal, 1, "auto"));
		
		Bitmap bitmap = Bitmap.createBitmap(2, 3, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		// A bitmap of a single colour counts as blank, while one differing pixel makes it not
		// blank.
		assertTrue(ConfigUtils.isBlank(bitmap));
		assertEquals(Color.GREEN, serviceAll.edit(bitmap, 0, "r-g", null).getPixel(0, 0));
		// A quarter turn makes the 2x3 bitmap 3 wide.
		assertEquals(3, serviceAll.edit(bitmap, 90, "", null).getWidth());
		bitmap.setPixel(1, 1, Color.BLUE);
		assertFalse(ConfigUtils.isBlank(bitmap));
		// Blue at (1, 1) of the 2x3 image goes under -90 to index (2-1-1)*3+1 = 1, which is (1, 0)
		// in the 3x2 result.
		assertEquals(Color.BLUE, serviceAll.edit(bitmap, -90, "", null).getPixel(1, 0));
		// Under 180 the same pixel goes to index (3-1-1)*2+2-1-1 = 2, which is (0, 1) in the
		// 2-wide result.
		assertEquals(Color.BLUE, serviceAll.edit(bitmap, 180, "", null).getPixel(0, 1));
		
		// No root, no consent and no window shown: each method fails as on such a device.
		String folder = app.getCacheDir() + "/t/";
		for (String method : new String[] { "root1", "noroot17", "noroot16" })
			assertEquals(method, "error", CaptureUtils.takeScreenshot(app, method, folder, method + ".png", "png", null)[0]);
	}
}
