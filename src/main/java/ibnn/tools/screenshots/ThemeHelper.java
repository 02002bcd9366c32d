/*
 * Reads the stored theme and language for an activity and applies both to it, so every view made
 * afterwards uses that style and locale. The text appearance helper always gives the same platform
 * style.
 */
package ibnn.tools.screenshots;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

public final class ThemeHelper {
	/**
	 * The text appearance of the folder browser's path line.
	 */
	public static int getTextAppearance(Context context) {
		return android.R.style.TextAppearance_Medium;
	}
	
	/**
	 * Applies the stored theme ("settings_themetype") and language ("sett_language1", "auto" or a
	 * code such as en_GB) to an activity. Called in onCreate before any view is made.
	 */
	public static void apply(Activity activity) {
		PreferenceStore prefs = new PreferenceStore(activity);
		String type = prefs.getString("settings_themetype", "");
		int theme = 0;
		if (!type.equals("") && !type.equals("default"))
			theme = activity.getResources().getIdentifier("AppTheme." + type, "style", activity.getPackageName());
		activity.setTheme(theme != 0 ? theme : R.style.AppTheme);
		
		String language = prefs.getString("sett_language1", "auto");
		// Stored codes use an underscore, so "en_GB" becomes the tag "en-GB" before forLanguageTag
		// parses it. "auto" keeps the device's default locale.
		Locale locale = language.equals("auto") ? Locale.getDefault() : Locale.forLanguageTag(language.replace('_', '-'));
		// A new Configuration is built from the current one, so only the locale differs when it is
		// handed back through updateConfiguration.
		Configuration config = new Configuration(activity.getResources().getConfiguration());
		config.setLocale(locale);
		activity.getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());
	}
}
