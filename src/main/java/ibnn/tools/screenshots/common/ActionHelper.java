package ibnn.tools.screenshots.common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the app's page in the store.
 */
public final class ActionHelper {
	public void launch(Activity activity) {
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + AppInfo.packageName(activity, "current"))));
		} catch (Exception e) {
		}
	}
}
