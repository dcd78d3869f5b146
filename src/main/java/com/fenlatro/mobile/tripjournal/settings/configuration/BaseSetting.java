package com.fenlatro.mobile.tripjournal.settings.configuration;

import java.util.Map;

/**
 * One value of a preference file, with its options (stored value to label) when it is chosen from
 * a list.
 */
public class BaseSetting {

	private final String preferencesName;
	private final String key;
	private final Map<Object, String> optionsMap;
	private final boolean passwordSetting;
	private Object value;

	public BaseSetting(String preferencesName, String key, Map<Object, String> optionsMap, boolean passwordSetting) {
		this.preferencesName = preferencesName;
		this.key = key;
		this.optionsMap = optionsMap;
		this.passwordSetting = passwordSetting;
	}

	public String getPreferencesName() {
		return preferencesName;
	}

	public String getKey() {
		return key;
	}

	public boolean hasOptionsMap() {
		return optionsMap != null;
	}

	public Map<Object, String> getOptionsMap() {
		return optionsMap;
	}

	public boolean isPasswordSetting() {
		return passwordSetting;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}
