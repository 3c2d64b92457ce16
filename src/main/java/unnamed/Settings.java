/*
 * Static facade that maps string keys onto SettingsStore. Each setter and getter forwards directly
 * to the store. Ints are stored through the long path and narrowed back with a cast when read.
 * Most getters pass their default straight to the store, but getDate takes no default. getString
 * applies its default itself whenever the store returns null.
 */
package unnamed;

import java.util.Date;

/**
 * <p>Title: Settings</p>
 * <p>Description: Option storage manager</p>
 */

public final class Settings {

	/* For integer/long precision Settings */
	public static void setInt(String key, int value) {
		SettingsStore.putLong(key, value);
	}
	public static int getInt(String key, int defaultValue) {
		// The cast keeps only the low 32 bits, so a long stored under the same key with setLong
		// may come back altered.
		return (int)SettingsStore.getLong(key, defaultValue);
	}
	
	/* Note that both setInt and setLong call putLong.
	 * We wrap the other numeric types into longs. */
	public static void setLong(String key, long value) {
		SettingsStore.putLong(key, value);
	}
	public static long getLong(String key, long defaultValue) {
		return SettingsStore.getLong(key, defaultValue);
	}
	
	public static void setBoolean(String key, boolean value) {
		SettingsStore.putBoolean(key, value);
	}
	public static boolean getBoolean(String key, boolean defaultValue) {
		return SettingsStore.getBoolean(key, defaultValue);
	}
	
	public static void setBytes(String key, byte[] value) {
		SettingsStore.putBytes(key, value);
	}
	
	public static byte[] getBytes(String key, byte[] defaultValue) {
		return SettingsStore.getBytes(key, defaultValue);
	}

	public static void setDate(String key, Date value) {
		SettingsStore.putDate(key, value);
	}
	
	public static Date getDate(String key) {
		return SettingsStore.getDate(key);
	}
	
	public static void setString(String key, String value) {
		SettingsStore.putString(key, value);
	}
	
	public static String getString(String key, String defaultValue) {
		String rs = SettingsStore.getString(key);
		// Only null maps to defaultValue; an empty string is returned as is.
		return rs == null ? defaultValue : rs;
	}
	
}
