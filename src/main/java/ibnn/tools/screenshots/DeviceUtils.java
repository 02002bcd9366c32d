/*
 * Small helpers used across the app: density conversion, app-name substitution, capture-method
 * names, hardware checks and a random string.
 */
package ibnn.tools.screenshots;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import ibnn.tools.screenshots.common.AppInfo;

import java.security.SecureRandom;

public final class DeviceUtils {
	public static int dpToPx(Context context, int dp) {
		// Rounds to the nearest pixel: 10 dp at density 2.75 is 27.5, so 28 px.
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}
	
	/**
	 * Puts the app's name in place of %appname% in a text from the resources.
	 */
	public static String formatText(Context context, String text) {
		return text.replace("%appname%", AppInfo.appName(context, "current"));
	}
	
	/**
	 * The shown name of a capture method id.
	 */
	public static String getMethodName(String method) {
		if (method.equals("noroot16"))
			return "App window";
		if (method.equals("noroot17"))
			return "Screen capture";
		if (method.equals("root1"))
			return "Screencap";
		// Ids other than the three known ones are shown as the id itself.
		return method;
	}
	
	public static boolean isRootMethod(String method) {
		// By prefix only: "root1" is a root method, "noroot16" is not.
		return method.startsWith("root");
	}
	
	public static boolean hasShakeSensor(Context context) {
		SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		return sensors != null && sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;
	}
	
	public static boolean hasCameraButton(Context context) {
		return KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_CAMERA);
	}
	
	public static boolean isCaptureServiceRunning(Context context) {
		// Reads serviceAll's static flag; the context is not used.
		return serviceAll.running;
	}
	
	/**
	 * Pads text on the left with pad until it is length characters long: ("7", "0", 2) is "07".
	 */
	public static String padLeft(String text, String pad, int length) {
		StringBuilder sb = new StringBuilder(text);
		// Text already length characters or longer comes back unchanged, never cut: ("123", "0",
		// 2) stays "123".
		while (sb.length() < length)
			sb.insert(0, pad);
		return sb.toString();
	}
	
	public static String randomString(int length) {
		String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		SecureRandom random = new SecureRandom();
		StringBuilder sb = new StringBuilder();
		// Each character is drawn on its own from the 62 letters and digits with SecureRandom;
		// length 0 gives "".
		for (int i = 0; i < length; i++)
			sb.append(chars.charAt(random.nextInt(chars.length())));
		return sb.toString();
	}
	
	public static void showInfo(Context context, String title, String message) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(R.string.close, null).show();
	}
}
