/*
 * Decides when the rate prompt is due and shows it. isDue keeps a launch count and a first-seen
 * time in its own PreferenceStore; show writes the click flags through the prefs field, so
 * activity and prefs must be set first. The static isDue and show are reused by ShareDialog with
 * its own store and limits.
 */
package ibnn.tools.screenshots;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import ibnn.tools.screenshots.common.ActionHelper;

/**
 * The prompt to rate the app. The start page sets activity and prefs before show; its automatic
 * prompt uses the store "apprater1", the menu item "apprater1_temp".
 */
public final class RateDialog {
	static final int LAUNCHES = 7;
	/**
	 * Three days in milliseconds: 3 x 24 x 60 x 60 x 1000 = 259,200,000.
	 */
	static final long WAIT_MS = 3L * 24 * 60 * 60 * 1000;
	
	Activity activity;
	PreferenceStore prefs;
	
	/**
	 * Counts this launch and answers whether the automatic prompt is due: it was never turned off
	 * or clicked, enough launches passed since it last showed, and enough time.
	 */
	public boolean isDue(Context context) {
		return isDue(new PreferenceStore(context, "apprater1"), LAUNCHES, WAIT_MS);
	}
	
	static boolean isDue(PreferenceStore store, int launches, long waitMs) {
		// The launch is counted before the off checks, so the count keeps rising even after Never
		// or a click.
		int started = store.getInt("startedinbetween", 0) + 1;
		store.putInt("startedinbetween", started);
		long now = System.currentTimeMillis();
		// The first call stamps lastshown, so the wait runs from the first launch: with the
		// defaults, the 7th launch at least three days after the first is due.
		if (store.getLong("lastshown", 0) == 0)
			store.putLong("lastshown", now);
		// A stored "showagain" of false or "didclickrate" of true ends it whatever the count and
		// time.
		if (!store.getBoolean("showagain", true) || store.getBoolean("didclickrate", false))
			return false;
		return started >= launches && now - store.getLong("lastshown", now) >= waitMs;
	}
	
	/**
	 * Rate opens the app's store page and remembers the click; Later closes; Never (only on the
	 * automatic prompt) stops it for good.
	 */
	public void show(boolean automatic) {
		show(new AlertDialog.Builder(activity)
			.setTitle(R.string.rate_five_stars)
			.setMessage(R.string.rate_text)
			.setPositiveButton(R.string.rate, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					prefs.putBoolean("didclickrate", true);
					new ActionHelper().launch(activity);
				}
			}), prefs, automatic);
	}
	
	/**
	 * Adds Later, and Never (only on the automatic prompt: it stops the prompt for good), to a
	 * prompt, then shows it.
	 */
	static void show(AlertDialog.Builder builder, final PreferenceStore prefs, boolean automatic) {
		builder.setNeutralButton(R.string.later, null);
		if (automatic) {
			builder.setNegativeButton(R.string.never, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					prefs.putBoolean("showagain", false);
				}
			});
		}
		builder.show();
	}
}
