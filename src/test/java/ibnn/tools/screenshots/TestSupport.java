/*
 * Runs Robolectric's main looper by hand so that results background threads post to it are
 * delivered inside the test. It also stores the preferences read at launch before building the
 * activity, and destroys the image loader singleton between tests. Other tests call idleUntil
 * after starting asynchronous work.
 */
package ibnn.tools.screenshots;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/**
 * Drives the main looper while the app's own threads (detection, loading, deleting, capturing)
 * post their results to it.
 */
final class TestSupport {
	/**
	 * Idles the main looper with short sleeps until done says so or timeoutMs passes; returns done.
	 */
	static boolean idleUntil(BooleanSupplier done, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt ends the wait early.
				break;
			}
		}
		// One more idle after the loop delivers anything posted during the last sleep, so the
		// returned check sees it.
		shadowOf(Looper.getMainLooper()).idle();
		return done.getAsBoolean();
	}
	
	/**
	 * Starts the app as the launcher does, with a stored capture-method state (-1 runs detection).
	 */
	static viewStart1 startApp(int methodFound) {
		PreferenceStore prefs = new PreferenceStore(org.robolectric.RuntimeEnvironment.getApplication());
		prefs.putInt("screenshotmethodfound", methodFound);
		prefs.putInt("getlastsdk", android.os.Build.VERSION.SDK_INT);
		prefs.putInt("getlastroot", 0);
		viewStart1 activity = Robolectric.buildActivity(viewStart1.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}
	
	/**
	 * The image loader is a singleton that outlives a test in the same sandbox.
	 */
	static void releaseImageLoader() {
		if (ImageLoader.getInstance().isInited())
			ImageLoader.getInstance().destroy();
	}
}
