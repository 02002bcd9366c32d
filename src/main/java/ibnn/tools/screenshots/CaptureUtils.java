/*
 * Captures the screen by one of three methods and writes the picture to a file. takeScreenshot
 * picks the method by id and gets a Bitmap from screencap run through su, from captureProjection
 * or from captureWindows, then hands it to save and recycles it. captureProjection keeps one
 * VirtualDisplay across calls in the static fields and points it at each call's ImageReader under
 * the class lock, so concurrent captures run one after another. captureWindows moves the drawing
 * onto the main thread, where drawWindows reads the views.
 */
package ibnn.tools.screenshots;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inspector.WindowInspector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class CaptureUtils {
	/**
	 * The virtual display of the last screen-capture consent. A consent may make only one
	 * (Android 14), so it is kept and handed each capture's reader.
	 */
	static VirtualDisplay display;
	/**
	 * The projection that created display; a call with any other projection releases the old
	 * display and makes a new one.
	 */
	static MediaProjection displayProjection;
	
	/**
	 * The ids that takeScreenshot accepts; DeviceUtils.getMethodName turns each into its shown
	 * name.
	 */
	public static ArrayList<String> getMethodIds() {
		return new ArrayList<String>(Arrays.asList("root1", "noroot17", "noroot16"));
	}
	
	/**
	 * Captures the screen with the method into folder + filename, as JPEG when format is "jpg" and
	 * as PNG otherwise. Returns {"ok", path} or {"error", reason}. "root1" runs screencap through
	 * su, "noroot17" needs the screen-capture consent's projection, and "noroot16" draws what the
	 * app's own windows show.
	 */
	public static String[] takeScreenshot(Context context, String method, String folder, String filename, String format, MediaProjection projection) {
		// folder must end with "/", as ConfigUtils.getSaveFolder and getTestFolder return it; path
		// is also the file that screencap writes.
		String path = folder + filename;
		try {
			SizeFormatter.prepareFolder(new File(folder));
			Bitmap bitmap;
			if (method.equals("root1")) {
				if (!RootUtils.isRooted(context))
					return new String[] { "error", "no root" };
				Process process = Runtime.getRuntime().exec(new String[] { RootUtils.suPath(), "-c", "screencap -p '" + path + "'" });
				// Both the exit code and the file's existence are checked before the capture
				// counts as done.
				if (process.waitFor() != 0 || !new File(path).isFile())
					return new String[] { "error", "screencap failed" };
				// For PNG the file screencap wrote is the result; for jpg it is decoded and
				// re-encoded over the same path by save below.
				if (!format.equals("jpg"))
					return new String[] { "ok", path };
				bitmap = BitmapFactory.decodeFile(path);
			}
			else if (method.equals("noroot17")) {
				if (projection == null)
					return new String[] { "error", "no screen-capture consent" };
				bitmap = captureProjection(context, projection);
			}
			else if (method.equals("noroot16"))
				bitmap = captureWindows(context);
			else return new String[] { "error", "unknown method " + method };
			// Null comes from a failed decode, from no frame within 3 seconds, or from no drawable
			// window.
			if (bitmap == null)
				return new String[] { "error", "nothing captured" };
			save(bitmap, path, format);
			bitmap.recycle();
			return new String[] { "ok", path };
		}
		catch (Exception e) {
			return new String[] { "error", e.toString() };
		}
	}
	
	static void save(Bitmap bitmap, String path, String format) throws IOException {
		// The stream is closed in finally even when compress throws; JPEG is written at quality
		// 90.
		FileOutputStream out = new FileOutputStream(path);
		try {
			if (format.equals("jpg"))
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			else bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		finally {
			out.close();
		}
	}
	
	/**
	 * One frame of the screen through the projection's virtual display, or null when none comes.
	 */
	static Bitmap captureProjection(Context context, MediaProjection projection) throws InterruptedException {
		int[] size = ConfigUtils.getScreenSize(context);
		// Room for two images, so acquireLatestImage can take the newest one.
		ImageReader reader = ImageReader.newInstance(size[0], size[1], PixelFormat.RGBA_8888, 2);
		// The listener runs on this thread's looper, so the latch can be counted down while the
		// calling thread waits in await.
		HandlerThread thread = new HandlerThread("capture");
		thread.start();
		final CountDownLatch frame = new CountDownLatch(1);
		reader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
			public void onImageAvailable(ImageReader r) {
				frame.countDown();
			}
		}, new Handler(thread.getLooper()));
		try {
			synchronized (CaptureUtils.class) {
				if (display == null || displayProjection != projection) {
					if (display != null)
						display.release();
					// AUTO_MIRROR makes the virtual display show the default display's content, at
					// screen size, into the reader's surface.
					display = projection.createVirtualDisplay("screenshot", size[0], size[1], context.getResources().getDisplayMetrics().densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, null);
					displayProjection = projection;
				}
				else display.setSurface(reader.getSurface());
				try {
					if (!frame.await(3, TimeUnit.SECONDS))
						return null;
					Image image = reader.acquireLatestImage();
					Image.Plane plane = image.getPlanes()[0];
					// Rows can be padded: with width 1080, pixel stride 4 and row stride 4352,
					// each row holds 1088 pixels, so the bitmap is made that wide to take the
					// buffer as it is.
					Bitmap padded = Bitmap.createBitmap(plane.getRowStride() / plane.getPixelStride(), size[1], Bitmap.Config.ARGB_8888);
					padded.copyPixelsFromBuffer(plane.getBuffer());
					image.close();
					// The crop drops the padding columns, 1088 back to 1080 in that example.
					return Bitmap.createBitmap(padded, 0, 0, size[0], size[1]);
				}
				finally {
					// Detaches the reader's surface from the kept display before the outer finally
					// closes the reader.
					display.setSurface(null);
				}
			}
		}
		finally {
			reader.close();
			thread.quitSafely();
		}
	}
	
	/**
	 * What the app's windows show, drawn on the main thread; off it, the drawing is posted there
	 * and waited for.
	 */
	static Bitmap captureWindows(final Context context) throws InterruptedException {
		// On the main thread, posting and then waiting would block the very thread that must run
		// the post, so it draws directly.
		if (Looper.myLooper() == Looper.getMainLooper())
			return drawWindows(context);
		final Bitmap[] result = new Bitmap[1];
		final CountDownLatch done = new CountDownLatch(1);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				try {
					result[0] = drawWindows(context);
				}
				finally {
					done.countDown();
				}
			}
		});
		// After 5 seconds it stops waiting and returns whatever result holds, null if the draw had
		// not finished.
		done.await(5, TimeUnit.SECONDS);
		return result[0];
	}
	
	/**
	 * Draws each shown application window (dialogs and popups too, not overlays or toasts) at its
	 * place on a screen-size bitmap; null when none is shown.
	 */
	static Bitmap drawWindows(Context context) {
		List<View> roots = new ArrayList<View>();
		// From Android Q every window view of the process is listed; before that only the given
		// Activity's decor view, and nothing for any other context.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			roots.addAll(WindowInspector.getGlobalWindowViews());
		else if (context instanceof Activity)
			roots.add(((Activity) context).getWindow().getDecorView());
		int[] size = ConfigUtils.getScreenSize(context);
		Bitmap bitmap = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		int[] location = new int[2];
		boolean drawn = false;
		for (View root : roots) {
			ViewGroup.LayoutParams params = root.getLayoutParams();
			if (!root.isShown() || root.getWidth() == 0 || root.getHeight() == 0
					|| params instanceof WindowManager.LayoutParams && ((WindowManager.LayoutParams) params).type >= WindowManager.LayoutParams.FIRST_SYSTEM_WINDOW)
				continue;
			root.getLocationOnScreen(location);
			// save and restore keep each window's translation from carrying over to the next;
			// later roots draw over earlier ones.
			canvas.save();
			canvas.translate(location[0], location[1]);
			root.draw(canvas);
			canvas.restore();
			drawn = true;
		}
		if (drawn)
			return bitmap;
		// With nothing drawn the blank bitmap is freed and null reported, which takeScreenshot
		// turns into an error.
		bitmap.recycle();
		return null;
	}
}
