package com.fenlatro.mobile.tripjournal.license.storage;

import android.content.SharedPreferences;

import com.fenlatro.mobile.tripjournal.common.LoggingUtil;

import net.robotmedia.billing.utils.AESObfuscator;

/**
 * Keeps obfuscated values in a preference file. Each putString is saved at once.
 */
public class PreferenceObfuscator {

	private static final String TAG = "PreferenceObfuscator";

	private final SharedPreferences preferences;
	private final AESObfuscator obfuscator;

	public PreferenceObfuscator(SharedPreferences preferences, AESObfuscator obfuscator) {
		this.preferences = preferences;
		this.obfuscator = obfuscator;
	}

	/**
	 * Obfuscates and saves the value.
	 */
	public void putString(String key, String value) {
		preferences.edit().putString(key, obfuscator.obfuscate(value)).commit();
	}

	/**
	 * Returns the saved value, or the default when there is none or it cannot be read.
	 */
	public String getString(String key, String defValue) {
		String value = preferences.getString(key, null);
		if (value == null) {
			return defValue;
		}
		try {
			return obfuscator.unobfuscate(value);
		} catch (Exception ex) {
			LoggingUtil.w(TAG, "Invalid stored value for " + key);
			return defValue;
		}
	}
}
