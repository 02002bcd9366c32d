/*
 * Plays the launcher's part and waits for the start page's capture-method check. It polls the
 * stored method value, idling the main looper and sleeping 50 ms between polls, until the value is
 * set or 8 s pass, and then carries on either way. print walks the visible view tree, skipping
 * hidden subtrees, and prints each non-empty text, then the titles of the visible menu items.
 */
package ibnn.tools.screenshots;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start on its host, Robolectric: does the launcher's part (builds the activity that the
 * package's launch intent names and runs it to resumed), lets the start page settle, and prints
 * what its window shows. Run: mvn -q test-compile exec:java
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The launcher class comes from the launch intent's component name. asSubclass throws if
		// that class is not an Activity.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		// Let the capture-method check finish, as a person would wait for it.
		long end = System.currentTimeMillis() + 8000;
		// -1 is the default for an unwritten key, so the loop ends as soon as the check stores any
		// value.
		while (new PreferenceStore(activity).getInt("screenshotmethodfound", -1) == -1 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// One more drain, so that work posted by the last step shows in the printout.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("== " + activity.getTitle());
		print(activity.getWindow().getDecorView());
		Menu menu = shadowOf(activity).getOptionsMenu();
		StringBuilder items = new StringBuilder("Menu:");
		// The activity may have no options menu, in which case only "Menu:" is printed.
		for (int i = 0; menu != null && i < menu.size(); i++)
			if (menu.getItem(i).isVisible())
				items.append(" [").append(menu.getItem(i).getTitle()).append("]");
		System.out.println(items);
	}
	
	static void print(View view) {
		// isShown is false when the view or any ancestor is hidden, so the whole hidden subtree is
		// skipped.
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
