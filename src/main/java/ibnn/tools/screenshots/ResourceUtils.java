/*
 * Looks up resources by name in the app's own package and reads the theme choice from the default
 * store.
 */
package ibnn.tools.screenshots;

import android.content.Context;

public final class ResourceUtils {
	public static int getDrawableId(Context context, String name) {
		// getIdentifier returns 0 when no resource has that name.
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}
	
	public static int getLayoutId(Context context, String name) {
		return context.getResources().getIdentifier(name, "layout", context.getPackageName());
	}
	
	/**
	 * Only the grey theme is dark; every other theme type is light.
	 */
	public static boolean isDarkTheme(Context context) {
		// A missing setting reads as "" and counts as light.
		return new PreferenceStore(context).getString("settings_themetype", "").equals("dark_grey_1");
	}
}
