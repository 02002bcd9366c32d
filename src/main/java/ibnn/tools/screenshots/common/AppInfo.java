/*
 * Static answers about the running app: its package name and label taken from the Context, a fixed
 * contact address and a fixed trial flag. The which argument is not read, so every value describes
 * the installed app itself.
 */
package ibnn.tools.screenshots.common;

import android.content.Context;

/**
 * Facts about the app. "current" names this installed app.
 */
public final class AppInfo {
	public static String packageName(Context context, String which) {
		return context.getPackageName();
	}
	
	public static String appName(Context context, String which) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
	
	public static String contactEmail(Context context) {
		return "contact@ibnn.tools";
	}
	
	/**
	 * The trial check. This build is the unpaid one, and nothing changes that answer.
	 */
	public static boolean isTrial(Context context) {
		return true;
	}
}
