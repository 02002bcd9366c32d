package ibnn.tools.screenshots;

import android.content.Context;
import android.media.projection.MediaProjection;

import java.util.ArrayList;
import java.util.Arrays;

public final class CaptureUtils {
	public static ArrayList<String> getMethodIds() {
		return new ArrayList<String>(Arrays.asList("root1", "noroot17", "noroot16"));
	}
	
	public static String[] takeScreenshot(Context context, String method, String folder, String filename, String format, MediaProjection projection) {
		return new String[] { "error" };
	}
}
