/*
 * A started service that owns the capture triggers. The notification tap, the overlay icon,
 * shakes, power plug changes, the camera button and the watched system screenshot folders all end
 * in capture or takeSystemScreenshot. Both queue their work on one single-thread executor, so
 * captures never overlap and the stored counter is read and written by one thread. applyTriggers
 * always tears everything down through stopTriggers before setting up what the switches turn on,
 * and onDestroy removes the rest. The written set is shared between the worker and the folder
 * observer threads so that files the service produced are never copied back in.
 */
package ibnn.tools.screenshots;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The capture service: while it runs, each trigger that the start page switches on takes a
 * screenshot. "<package>.action" broadcasts of type "updatesettings" re-apply the triggers.
 */
public class serviceAll extends Service implements SensorEventListener {
	/**
	 * Set true in onCreate and false in onDestroy. It is static and volatile so other classes and
	 * threads can read it without holding the service.
	 */
	static volatile boolean running = false;
	
	static final String ACTION_CAPTURE = "ibnn.tools.screenshots.capture";
	static final String CHANNEL_ID = "capture";
	static final int NOTIFICATION_ID = 1;
	/**
	 * After a shake captures, further shakes are ignored for 1500 ms.
	 */
	static final long SHAKE_COOLDOWN_MS = 1500;
	/**
	 * Used when "sett_ssfilename" is unset; ConfigUtils.fileName fills in the placeholders.
	 */
	static final String DEFAULT_FILENAME = "%year%_%month%_%day%_%hour%.%minute%.%second%";
	
	PreferenceStore prefs;
	Handler mainHandler;
	ExecutorService worker;
	MediaProjection projection;
	View overlayIcon;
	/**
	 * These record what stopTriggers must undo. shakeOn is true only when registration succeeded,
	 * and powerOn only after the power receiver was registered.
	 */
	boolean shakeOn, powerOn;
	/**
	 * Uptime in milliseconds before which another shake is ignored. It starts at 0, so the first
	 * strong shake always passes the time check.
	 */
	long nextShake;
	ArrayList<FileObserver> folderObservers = new ArrayList<FileObserver>();
	/**
	 * Every file the service wrote, so the folder listener leaves them alone.
	 */
	final Set<String> written = Collections.synchronizedSet(new HashSet<String>());
	
	final BroadcastReceiver settingsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts on the same action with another type are ignored. Extras such as "what"
			// are not read, so any "updatesettings" re-applies every trigger.
			if ("updatesettings".equals(intent.getStringExtra("type")))
				applyTriggers();
		}
	};
	
	final BroadcastReceiver powerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			capture();
		}
	};
	
	/**
	 * The start page stores the camera button switch without a broadcast, so it is read here.
	 */
	final BroadcastReceiver cameraReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (prefs.getBoolean("sett_buttoncamera_enable", false))
				capture();
		}
	};
	
	@Override
	public void onCreate() {
		super.onCreate();
		running = true;
		prefs = new PreferenceStore(this);
		mainHandler = new Handler(Looper.getMainLooper());
		// One worker thread runs captures and folder copies in the order they were queued. The
		// counter read in takeScreenshot and takeSystemScreenshot therefore never races with its
		// own write.
		worker = Executors.newSingleThreadExecutor();
		// Notification channels exist from Android 8 on. buildNotification names this channel, so
		// it has to exist before the first notify in applyTriggers.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.capture_service_running), NotificationManager.IMPORTANCE_LOW));
		// The settings broadcast comes from inside the app and is registered not exported, while
		// the camera button is sent by the system and is registered exported. Neither depends on a
		// switch, so both live for the whole life of the service, unlike the triggers.
		register(settingsReceiver, new IntentFilter(getPackageName() + ".action"), false);
		register(cameraReceiver, new IntentFilter(Intent.ACTION_CAMERA_BUTTON), true);
		applyTriggers();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The notification's PendingIntent carries ACTION_CAPTURE and queues a capture. Otherwise
		// an intent holding the consent "data" starts the projection, but only while none is live;
		// a second consent is then ignored.
		if (intent != null && ACTION_CAPTURE.equals(intent.getAction()))
			capture();
		else if (intent != null && intent.hasExtra("data") && projection == null)
			startProjection(intent.getIntExtra("result-code", 0), (Intent) intent.getParcelableExtra("data"));
		// START_STICKY has the system recreate the service after it is killed. The recreated
		// service receives a null intent, which both branches skip, so no projection is rebuilt.
		return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		running = false;
		// The two receivers from onCreate are removed here and the trigger receivers in
		// stopTriggers. shutdownNow interrupts a capture that is sleeping in its countdown and
		// drops queued work, and the capture runnable catches the resulting exception.
		unregisterReceiver(settingsReceiver);
		unregisterReceiver(cameraReceiver);
		worker.shutdownNow();
		stopTriggers();
		if (projection != null)
			projection.stop();
		projection = null;
		// stopForeground with a flag exists from Android 7 on. The notification is then cancelled
		// as well, which also covers older versions and a notification that was only posted
		// through notify.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			stopForeground(STOP_FOREGROUND_REMOVE);
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Turns the screen-capture consent into the projection that "noroot17" captures with; from
	 * Android 10 that needs the service in the foreground.
	 */
	void startProjection(int resultCode, Intent data) {
		try {
			// On Android 10 and later the service must be in the foreground, with the media
			// projection type, before getMediaProjection is called. Any failure, including a
			// refused or stale consent, leaves projection null, and it is passed on to
			// CaptureUtils as it is.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
				startForeground(NOTIFICATION_ID, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
			projection = ((MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE)).getMediaProjection(resultCode, data);
			// When the projection ends, the field is cleared on the main thread. Later captures
			// and stopTriggers then see that there is none.
			projection.registerCallback(new MediaProjection.Callback() {
				@Override
				public void onStop() {
					projection = null;
				}
			}, mainHandler);
		}
		catch (Exception e) {
			projection = null;
		}
	}
	
	/**
	 * From Android 13 on, a receiver registered at runtime must state whether other apps may send
	 * to it. Older versions take no flag.
	 */
	void register(BroadcastReceiver receiver, IntentFilter filter, boolean exported) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, exported ? RECEIVER_EXPORTED : RECEIVER_NOT_EXPORTED);
		else registerReceiver(receiver, filter);
	}
	
	/**
	 * Sets every trigger to its stored switch.
	 */
	void applyTriggers() {
		// Everything is torn down first, so calling this again after a settings change never
		// registers a listener twice.
		stopTriggers();
		// While a projection is live the notification is posted whatever the switch says;
		// stopTriggers leaves it in place in that case. With no projection and the switch off, it
		// stays cancelled.
		if (prefs.getBoolean("sett_notificationicon_show", true) || projection != null)
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, buildNotification());
		if (prefs.getBoolean("sett_overlayicon_enable", false))
			showOverlayIcon();
		if (prefs.getBoolean("sett_shake_enable", false)) {
			SensorManager sensors = (SensorManager) getSystemService(SENSOR_SERVICE);
			Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			// True only when the device has an accelerometer and registerListener succeeded.
			// stopTriggers therefore only unregisters a listener that was registered.
			shakeOn = accelerometer != null && sensors.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
		}
		if (prefs.getBoolean("sett_power_enable", false)) {
			IntentFilter filter = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
			filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
			// Exported because the system sends the power broadcasts. Either of the two actions
			// triggers a capture.
			register(powerReceiver, filter, true);
			powerOn = true;
		}
		if (prefs.getBoolean("sett_folderlistener_enable", true)) {
			// Both Screenshots folders are watched, the Pictures one first and the DCIM one
			// second. This order is the order of folderObservers, and a folder that cannot be
			// watched is skipped.
			watchFolder(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath() + "/Screenshots");
			watchFolder(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath() + "/Screenshots");
		}
	}
	
	void stopTriggers() {
		// A live projection keeps the notification, because startForeground posted it under the
		// same id.
		if (projection == null)
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
		if (overlayIcon != null) {
			// removeView throws when the view is no longer attached. That is ignored, and the
			// reference is dropped either way.
			try {
				((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(overlayIcon);
			}
			catch (Exception e) {}
			overlayIcon = null;
		}
		if (shakeOn)
			((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(this);
		shakeOn = false;
		if (powerOn)
			unregisterReceiver(powerReceiver);
		powerOn = false;
		for (FileObserver observer : folderObservers)
			observer.stopWatching();
		folderObservers.clear();
	}
	
	/**
	 * The service's notification; a tap on it captures while "sett_serviceiconclick_enable" is on.
	 */
	Notification buildNotification() {
		// Builders that take a channel exist from Android 8 on; older versions use the constructor
		// without one.
		Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
		builder.setSmallIcon(R.drawable.ic_action_picture_dark).setContentTitle(getString(R.string.capture_service_running)).setOngoing(true);
		if (prefs.getBoolean("sett_serviceiconclick_enable", true)) {
			builder.setContentText(getString(R.string.tap_to_capture));
			// The PendingIntent restarts this service with ACTION_CAPTURE, which onStartCommand
			// handles. FLAG_UPDATE_CURRENT replaces an earlier one with request code 0, and
			// FLAG_IMMUTABLE stops senders from filling in the intent.
			builder.setContentIntent(PendingIntent.getService(this, 0, new Intent(this, serviceAll.class).setAction(ACTION_CAPTURE), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		return builder.build();
	}
	
	/**
	 * A small floating icon over other apps (needs the overlay permission); a click captures.
	 */
	void showOverlayIcon() {
		ImageView icon = new ImageView(this);
		icon.setImageResource(R.drawable.ic_action_picture_dark);
		icon.setBackgroundColor(ResourceUtils.isDarkTheme(this) ? 0xC0202020 : 0xC0808080);
		int padding = DeviceUtils.dpToPx(this, 8);
		icon.setPadding(padding, padding, padding, padding);
		icon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				capture();
			}
		});
		int size = DeviceUtils.dpToPx(this, 48);
		// TYPE_APPLICATION_OVERLAY takes the place of TYPE_PHONE from Android 8 on.
		// FLAG_NOT_FOCUSABLE lets key input go on to the app beneath.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(size, size,
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		// A 48 dp square at the top end edge, 100 dp down.
		params.gravity = Gravity.TOP | Gravity.END;
		params.y = DeviceUtils.dpToPx(this, 100);
		// Without the overlay permission addView throws. overlayIcon then stays null, so nothing
		// is shown and stopTriggers has nothing to remove.
		try {
			((WindowManager) getSystemService(WINDOW_SERVICE)).addView(icon, params);
			overlayIcon = icon;
		}
		catch (Exception e) {}
	}
	
	/**
	 * A shake: acceleration beyond gravity over the stored threshold, at most once per cooldown.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0], y = event.values[1], z = event.values[2];
		// Example: a phone lying still reads about (0, 0, 9.81), which gives beyond close to 0. A
		// z reading of 30 gives about 20.2.
		double beyond = Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH;
		long now = SystemClock.uptimeMillis();
		// The threshold is read on every event, so a changed value applies without registering
		// again. nextShake only moves forward when a capture is queued.
		if (beyond > prefs.getInt("sett_shake_threshold1", ShakeConfig.DEFAULT_THRESHOLD) && now >= nextShake) {
			nextShake = now + SHAKE_COOLDOWN_MS;
			capture();
		}
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	
	/**
	 * Watches a folder where the system saves its screenshots (the button combination). A folder
	 * that does not exist is left out where watching it throws (Robolectric's FileObserver).
	 */
	void watchFolder(final String folder) {
		// The folder path is kept for onEvent, which receives only the file name. Events arrive on
		// the observer's own thread, not the main one.
		FileObserver observer = new FileObserver(folder, FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO) {
			@Override
			public void onEvent(int event, String name) {
				// Only finished writes and files moved in count. Names that start with a dot are
				// skipped.
				if ((event & (FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO)) != 0 && name != null && !name.startsWith("."))
					takeSystemScreenshot(folder + "/" + name);
			}
		};
		try {
			// Only observers that started are kept, so stopTriggers stops exactly those.
			observer.startWatching();
			folderObservers.add(observer);
		}
		catch (Exception e) {}
	}
	
	/**
	 * A screenshot the system saved is copied into the save folder under the file name pattern
	 * (one already there stays as it is) and goes through the steps after a capture.
	 */
	void takeSystemScreenshot(final String path) {
		String lower = path.toLowerCase();
		// Files this service wrote are recognised by their full path and ignored, so saving into a
		// watched folder does not trigger a copy of itself. Only png and jpg names go on.
		if (written.contains(path) || !(lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg")))
			return;
		worker.execute(new Runnable() {
			public void run() {
				try {
					String folder = ConfigUtils.getSaveFolder(serviceAll.this, prefs);
					String target = path;
					// File.equals compares path names without resolving links. A link to the save
					// folder therefore counts as another folder, and the file is copied.
					if (!new File(path).getParentFile().equals(new File(folder))) {
						String format = prefs.getString("sett_imageformat", "png");
						// The counter is stored only after the save, so a failed decode or save
						// does not use up a number.
						int counter = prefs.getInt("sett_incrementalcounter", 0) + 1;
						// The folder string is joined to the file name with no separator added.
						target = folder + ConfigUtils.fileName(prefs.getString("sett_ssfilename", DEFAULT_FILENAME), Calendar.getInstance(), counter, format);
						Bitmap bitmap = BitmapFactory.decodeFile(path);
						// A file that cannot be decoded gives null and is dropped without a
						// message.
						if (bitmap == null)
							return;
						SizeFormatter.prepareFolder(new File(folder));
						// Recorded before the save, so a write event for the target from a watched
						// folder is ignored.
						written.add(target);
						CaptureUtils.save(bitmap, target, format);
						bitmap.recycle();
						prefs.putInt("sett_incrementalcounter", counter);
					}
					afterCapture(target);
				}
				catch (Exception e) {}
			}
		});
	}
	
	/**
	 * A capture on the worker thread, by every trigger.
	 */
	void capture() {
		try {
			// execute throws once the worker has been shut down in onDestroy. That failure and
			// every capture failure are caught, so a trigger never throws into its caller.
			worker.execute(new Runnable() {
				public void run() {
					try {
						takeScreenshot();
					}
					catch (Exception e) {}
				}
			});
		}
		catch (Exception e) {}
	}
	
	/**
	 * Waits "sett_timeout" seconds (a countdown toast each second while "sett_countdown"), then
	 * captures with the stored method into the save folder under the file name pattern.
	 */
	void takeScreenshot() throws Exception {
		// Example: a "sett_timeout" of 3 shows the toasts 3, 2 and 1 a second apart, then
		// captures; 0 captures at once. The sleep runs on the worker, so queued captures wait
		// behind it.
		for (int i = prefs.getInt("sett_timeout", 0); i > 0; i--) {
			if (prefs.getBoolean("sett_countdown", true))
				toast("" + i);
			Thread.sleep(1000);
		}
		String format = prefs.getString("sett_imageformat", "png");
		String folder = ConfigUtils.getSaveFolder(this, prefs);
		// The counter is stored only after a successful capture, so a failed one leaves the same
		// number for the next try.
		int counter = prefs.getInt("sett_incrementalcounter", 0) + 1;
		String filename = ConfigUtils.fileName(prefs.getString("sett_ssfilename", DEFAULT_FILENAME), Calendar.getInstance(), counter, format);
		// Recorded before the capture, so a watched save folder does not copy this file back in.
		written.add(folder + filename);
		// result[0] is "ok" on success and result[1] is the saved path. afterCapture uses that
		// path, not folder + filename.
		String[] result = CaptureUtils.takeScreenshot(this, prefs.getString("sett_capturemethod_type", "noroot16"), folder, filename, format, projection);
		if (!result[0].equals("ok"))
			return;
		prefs.putInt("sett_incrementalcounter", counter);
		afterCapture(result[1]);
	}
	
	/**
	 * The settings page's steps after a capture: rotate, switch colours and the date and time on
	 * the image, then toast, vibrate, the media store, and the viewer unless saving silently.
	 */
	void afterCapture(String path) throws Exception {
		int rotate = prefs.getInt("sett_screenshot_rotate", 0);
		String colors = prefs.getString("sett_screenshot_switchcolors", "");
		boolean stamp = prefs.getBoolean("sett_screenshot_text_datetime", false);
		// The image is decoded, edited and written back only when at least one of the three edits
		// is on. The format follows the extension, and anything that does not end in .png is
		// written as jpg.
		if (rotate != 0 || !colors.equals("") || stamp) {
			Bitmap bitmap = edit(BitmapFactory.decodeFile(path), rotate, colors, stamp ? DateFormat.getDateTimeInstance().format(new Date()) : null);
			// Recorded before the rewrite, so its write event is ignored. This includes a system
			// screenshot used in place, whose path was not in the set yet.
			written.add(path);
			CaptureUtils.save(bitmap, path, path.toLowerCase().endsWith(".png") ? "png" : "jpg");
			bitmap.recycle();
		}
		if (prefs.getBoolean("sett_notification_toast", false))
			toast(getString(R.string.saved) + ": " + path);
		// Vibrates for 100 ms. VibrationEffect is used from Android 8 on, the millisecond overload
		// before that.
		if (prefs.getBoolean("sett_notification_vibrate", true)) {
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
			else vibrator.vibrate(100);
		}
		new ScreenshotScanner(this).scan(path);
		if (!prefs.getBoolean("sett_savesilently", false)) {
			ArrayList<String> images = new ArrayList<String>();
			images.add(path);
			// A one-item list at position 0, in the same extras the viewer reads.
			// FLAG_ACTIVITY_NEW_TASK is needed because a service has no task of its own to start
			// an activity in.
			Intent intent = new Intent(this, viewScreenshotTaken.class);
			intent.putExtra("IMAGE_PATH", path);
			intent.putExtra("IMAGES", images);
			intent.putExtra("IMAGE_POSITION", 0);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}
	
	/**
	 * Rotates by degrees (0, -90, 90, 180), swaps the colour channels of "r-g", "g-b" or "b-r", and
	 * writes text (when not null) in the lower left corner.
	 */
	static Bitmap edit(Bitmap bitmap, int degrees, String colors, String text) {
		// Every edit works on a mutable ARGB_8888 copy, so the caller's bitmap is never changed. A
		// null bitmap throws here, and the runnables that call afterCapture catch it.
		Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		if (!colors.equals("")) {
			int width = result.getWidth(), height = result.getHeight();
			int[] pixels = new int[width * height];
			result.getPixels(pixels, 0, width, 0, 0, width, height);
			for (int i = 0; i < pixels.length; i++) {
				// Example with "r-g": opaque red (255, 0, 0) becomes (0, 255, 0), which is green.
				// A non-empty value other than the three leaves every pixel as it was.
				int a = Color.alpha(pixels[i]), r = Color.red(pixels[i]), g = Color.green(pixels[i]), b = Color.blue(pixels[i]);
				if (colors.equals("r-g"))
					pixels[i] = Color.argb(a, g, r, b);
				else if (colors.equals("g-b"))
					pixels[i] = Color.argb(a, r, b, g);
				else if (colors.equals("b-r"))
					pixels[i] = Color.argb(a, b, g, r);
			}
			result.setPixels(pixels, 0, width, 0, 0, width, height);
		}
		if (degrees != 0) {
			int width = result.getWidth(), height = result.getHeight();
			int[] pixels = new int[width * height], turned = new int[width * height];
			result.getPixels(pixels, 0, width, 0, 0, width, height);
			for (int y = 0; y < height; y++)
				for (int x = 0; x < width; x++)
					turned[degrees == 90 ? x * height + height - 1 - y : degrees == -90 ? (width - 1 - x) * height + y : (height - 1 - y) * width + width - 1 - x] = pixels[y * width + x];
			// Quarter turns swap width and height, while 180 keeps them.
			int turnedWidth = degrees == 180 ? width : height, turnedHeight = degrees == 180 ? height : width;
			result = Bitmap.createBitmap(turnedWidth, turnedHeight, Bitmap.Config.ARGB_8888);
			result.setPixels(turned, 0, turnedWidth, 0, 0, turnedWidth, turnedHeight);
		}
		if (text != null) {
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			// The text size is a 25th of the width, but at least 12 px. Example: a width of 1080
			// gives 43 px, because the division is between integers.
			paint.setTextSize(Math.max(12, result.getWidth() / 25));
			paint.setColor(Color.WHITE);
			paint.setShadowLayer(2, 1, 1, Color.BLACK);
			// The baseline sits half a text size above the bottom edge, and the text starts half a
			// text size in from the left.
			new Canvas(result).drawText(text, paint.getTextSize() / 2, result.getHeight() - paint.getTextSize() / 2, paint);
		}
		return result;
	}
	
	void toast(final String text) {
		// Callers run on the worker thread, so the toast is posted to the main looper to be shown.
		mainHandler.post(new Runnable() {
			public void run() {
				Toast.makeText(serviceAll.this, text, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
