/*
 * Same flow as RateDialog: isDue and the Later and Never buttons come from RateDialog's static
 * methods, and only the positive button differs, sending a text instead of opening the store page.
 * activity and prefs must be set before show.
 */
package ibnn.tools.screenshots;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import ibnn.tools.screenshots.common.AppInfo;

/**
 * The prompt to tell others about the app, with the same keys and rules as RateDialog in the
 * stores "socialmedia1" (automatic) and "socialmedia_temp".
 */
public final class ShareDialog {
	static final int LAUNCHES = 12;
	/**
	 * Seven days in milliseconds: 7 x 24 x 60 x 60 x 1000 = 604,800,000.
	 */
	static final long WAIT_MS = 7L * 24 * 60 * 60 * 1000;
	
	Activity activity;
	PreferenceStore prefs;
	
	public boolean isDue(Context context) {
		return RateDialog.isDue(new PreferenceStore(context, "socialmedia1"), LAUNCHES, WAIT_MS);
	}
	
	/**
	 * Share sends a line about the app through ACTION_SEND; Later closes; Never (only on the
	 * automatic prompt) stops it for good.
	 */
	public void show(boolean automatic) {
		RateDialog.show(new AlertDialog.Builder(activity)
			.setTitle(R.string.share)
			.setMessage(R.string.share_text)
			.setPositiveButton(R.string.share, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					// The text is the share_message string, the app name and the store address
					// built from the package name, separated by spaces.
					intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_message) + " " + AppInfo.appName(activity, "current")
						+ " https://play.google.com/store/apps/details?id=" + AppInfo.packageName(activity, "current"));
					// The chooser lets the user pick the receiving app and is titled with the
					// share string.
					activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)));
				}
			}), prefs, automatic);
	}
}
