/*
 * Formats byte counts for display and checks or creates folders.
 */
package ibnn.tools.screenshots;

import java.io.File;
import java.util.Locale;

public final class SizeFormatter {
	/**
	 * Bytes as text in steps of 1024: "512 B", "1.5 KB", "2.25 MB".
	 */
	public static String format(long bytes) {
		if (bytes < 1024)
			return bytes + " B";
		String[] units = { "KB", "MB", "GB", "TB" };
		double value = bytes;
		int unit = -1;
		// Compared as rounded to 2 decimals, so 1048575 bytes reads "1 MB" and not "1024 KB"
		while (Math.round(value * 100) >= 1024 * 100 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		// Two decimals, then trailing zeros and a bare point are cut: 1536 bytes gives 1.5,
		// "1.50", shown as "1.5 KB"; past TB the value just grows.
		return String.format(Locale.US, "%.2f", value).replaceAll("\\.?0+$", "") + " " + units[unit];
	}
	
	/**
	 * Creates the folder and its parents when they are missing.
	 */
	public static boolean prepareFolder(File folder) {
		// False only when the folder is missing and mkdirs fails.
		return folder.isDirectory() || folder.mkdirs();
	}
	
	public static boolean folderExists(String path) {
		return path != null && new File(path).isDirectory();
	}
}
