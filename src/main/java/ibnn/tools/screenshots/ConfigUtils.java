/*
 * Works out where screenshots go and what they are called, and offers picture helpers. The folder
 * functions all read the same PreferenceStore keys, so getConfigKey and getScanConfig change
 * together with getSaveFolder; fileName builds the name that takeScreenshot appends to that
 * folder. loadBitmap and isBlank work on saved images and captures.
 */
package ibnn.tools.screenshots;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.DisplayMetrics;

import java.io.File;
import java.util.Calendar;

public final class ConfigUtils {
	/**
	 * The folder screenshots are saved in, ending with "/": the custom "sett_ssdir" while
	 * "sett_save_custom" is on and a folder is stored, else the default screenshots folder.
	 */
	public static String getSaveFolder(Context context, PreferenceStore prefs) {
		String folder = prefs.getString("sett_ssdir", "");
		// The custom switch defaults to on, so a stored folder is used unless the switch was
		// turned off; an empty stored folder always falls back to the public Pictures/Screenshots
		// folder.
		if (!prefs.getBoolean("sett_save_custom", true) || folder.equals(""))
			folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath() + "/Screenshots";
		// The trailing "/" lets callers append a file name directly.
		return folder.endsWith("/") ? folder : folder + "/";
	}
	
	/**
	 * A private folder for the settings page's test captures, ending with "/".
	 */
	public static String getTestFolder(Context context, PreferenceStore prefs) {
		// Under the app's cache folder, so test captures stay out of the shared picture folders;
		// prefs is not read.
		return new File(context.getCacheDir(), "capturetest").getPath() + "/";
	}
	
	/**
	 * Changes whenever the folder settings change.
	 */
	public static String getConfigKey(Context context, PreferenceStore prefs) {
		return getSaveFolder(context, prefs);
	}
	
	/**
	 * The folder that the screenshots page lists.
	 */
	public static String getScanConfig(Context context, PreferenceStore prefs) {
		return getSaveFolder(context, prefs);
	}
	
	public static int[] getScreenSize(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return new int[] { metrics.widthPixels, metrics.heightPixels };
	}
	
	/**
	 * Decodes an image file scaled down by a power of two until it fits maxWidth x maxHeight, or
	 * null when it cannot be decoded.
	 */
	public static Bitmap loadBitmap(String path, int maxWidth, int maxHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the size, so no pixels are decoded; a size of 0 or less means
		// BitmapFactory could not read the file.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0)
			return null;
		int sample = 1;
		// The loop halves only while both halved sides stay at or above the bounds: 4000 x 3000
		// for 1000 x 1000 stops at sample 2 (2000 x 1500), since one more halving would make the
		// height 750.
		while (options.outWidth / (sample * 2) >= maxWidth && options.outHeight / (sample * 2) >= maxHeight)
			sample *= 2;
		// Fresh options turn inJustDecodeBounds off again for the real decode.
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}
	
	/**
	 * True when every pixel has the same colour, as a capture of nothing has.
	 */
	public static boolean isBlank(Bitmap bitmap) {
		int width = bitmap.getWidth(), height = bitmap.getHeight();
		// Every pixel is read into one int array of width x height entries and compared with the
		// first.
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		for (int pixel : pixels) {
			if (pixel != pixels[0])
				return false;
		}
		return true;
	}
	
	/**
	 * The file name for a pattern: the tags %year% %month% %day% %hour% %minute% %second%
	 * %dayofyear% %millisecond% %weekofyear% take the calendar's values, %incrementalcounter% the
	 * counter, and ".jpg" (format "jpg") or ".png" is added.
	 */
	static String fileName(String filename, Calendar cal, int tagValue2, String fmt) {
		// year
		int tagValue = cal.get(Calendar.YEAR);
		String tagContent = new StringBuilder().append(tagValue).toString();
		String tagContent2 = DeviceUtils.padLeft(tagContent, "0", 4);
		filename = filename.replace("%year%", tagContent2);

		// month
		tagValue = cal.get(Calendar.MONTH) + 1;
		tagContent = new StringBuilder().append(tagValue).toString();
		tagContent2 = DeviceUtils.padLeft(tagContent, "0", 2);
		filename = filename.replace("%month%", tagContent2);

		// day
		tagValue = cal.get(Calendar.DAY_OF_MONTH);
		tagContent = new StringBuilder().append(tagValue).toString();
		tagContent2 = DeviceUtils.padLeft(tagContent, "0", 2);
		filename = filename.replace("%day%", tagContent2);

		// hour
		tagValue = cal.get(Calendar.HOUR_OF_DAY);
		tagContent = new StringBuilder().append(tagValue).toString();
		tagContent2 = DeviceUtils.padLeft(tagContent, "0", 2);
		filename = filename.replace("%hour%", tagContent2);

		// minute
		tagValue = cal.get(Calendar.MINUTE);
		tagContent = new StringBuilder().append(tagValue).toString();
		tagContent2 = DeviceUtils.padLeft(tagContent, "0", 2);
		filename = filename.replace("%minute%", tagContent2);

		// second
		tagValue = cal.get(Calendar.SECOND);
		tagContent = new StringBuilder().append(tagValue).toString();
		tagContent2 = DeviceUtils.padLeft(tagContent, "0", 2);
		filename = filename.replace("%second%", tagContent2);

		// day of year
		tagValue = cal.get(Calendar.DAY_OF_YEAR);
		tagContent = new StringBuilder().append(tagValue).toString();
		// Padded to 3 digits, as the day of the year reaches 366: day 45 becomes "045".
		tagContent2 = DeviceUtils.padLeft(tagContent, "0", 3);
		filename = filename.replace("%dayofyear%", tagContent2);

		// millisecond
		tagValue = cal.get(Calendar.MILLISECOND);
		tagContent = new StringBuilder().append(tagValue).toString();
		tagContent2 = DeviceUtils.padLeft(tagContent, "0", 3);
		filename = filename.replace("%millisecond%", tagContent2);

		// week of year
		tagValue = cal.get(Calendar.WEEK_OF_YEAR);
		tagContent = new StringBuilder().append(tagValue).toString();
		tagContent2 = DeviceUtils.padLeft(tagContent, "0", 2);
		filename = filename.replace("%weekofyear%", tagContent2);

		// incremental counter
		filename = filename.replace("%incrementalcounter%", "" + tagValue2);

		// determine file ext
		String ext = "";
		// Only "jpg" gives ".jpg". "png", "auto" and any other value get ".png".
		if (fmt.equals("jpg")) {ext = ".jpg";} else {ext = ".png";}
		filename = filename + ext;

		return filename;
	}
}
