/*
 * Root check by file presence: the first su path in the list that exists is returned, null when
 * none does; the context is not used.
 */
package ibnn.tools.screenshots;

import android.content.Context;

import java.io.File;

public final class RootUtils {
	/**
	 * Places where a rooted Android device keeps its su binary.
	 */
	static final String[] SU_PATHS = { "/system/bin/su", "/system/xbin/su", "/system/sbin/su", "/sbin/su", "/su/bin/su", "/vendor/bin/su" };
	
	public static boolean isRooted(Context context) {
		return suPath() != null;
	}
	
	static String suPath() {
		for (String path : SU_PATHS) {
			if (new File(path).exists())
				return path;
		}
		return null;
	}
}
