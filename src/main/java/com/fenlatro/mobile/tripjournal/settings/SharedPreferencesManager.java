package com.fenlatro.mobile.tripjournal.settings;

import android.content.Context;

/**
 * Reads and writes single values of the application's preference files.
 */
public class SharedPreferencesManager {

	private static final SharedPreferencesManager INSTANCE = new SharedPreferencesManager();

	private SharedPreferencesManager() {
	}

	/**
	 * The single instance.
	 */
	public static SharedPreferencesManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Returns the value stored in the file under the key, or null.
	 */
	public Object get(Context context, String preferencesName, String key) {
		return context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE).getAll().get(key);
	}

	/**
	 * Stores the value in the file under the key.
	 */
	public void save(Context context, String preferencesName, String key, String value) {
		context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}
}
