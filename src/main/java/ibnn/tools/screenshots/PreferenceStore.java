/*
 * Thin wrapper over SharedPreferences: each getter returns its default when the key is missing,
 * and each setter writes one key at a time.
 */
package ibnn.tools.screenshots;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A named SharedPreferences file. The one-argument constructor opens the app's default store,
 * which every screen and the capture service share.
 */
public final class PreferenceStore {
	final SharedPreferences store;
	
	public PreferenceStore(Context context) {
		// The name matches the file that Android's PreferenceManager uses for default preferences.
		this(context, context.getPackageName() + "_preferences");
	}
	
	public PreferenceStore(Context context, String name) {
		store = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}
	
	public boolean getBoolean(String key, boolean def) {
		return store.getBoolean(key, def);
	}
	
	public int getInt(String key, int def) {
		return store.getInt(key, def);
	}
	
	public long getLong(String key, long def) {
		return store.getLong(key, def);
	}
	
	public String getString(String key, String def) {
		return store.getString(key, def);
	}
	
	public void putBoolean(String key, boolean value) {
		// Each put opens its own editor and applies asynchronously; getters see the new value at
		// once, and the disk write comes later.
		store.edit().putBoolean(key, value).apply();
	}
	
	public void putInt(String key, int value) {
		store.edit().putInt(key, value).apply();
	}
	
	public void putLong(String key, long value) {
		store.edit().putLong(key, value).apply();
	}
	
	public void putString(String key, String value) {
		store.edit().putString(key, value).apply();
	}
}
