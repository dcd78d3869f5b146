package com.fenlatro.mobile.tripjournal.settings.configuration;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Loads and saves the values of a settings group in their preference files.
 */
public class ConfigurationService {

	private static final ConfigurationService INSTANCE = new ConfigurationService();

	private ConfigurationService() {
	}

	/**
	 * The single instance.
	 */
	public static ConfigurationService getInstance() {
		return INSTANCE;
	}

	/**
	 * Loads the stored values into the model; a value never stored is the first option, or empty.
	 */
	public <T extends ISettingsGroupModel> T get(T model, Context context) {
		for (ClusterSetting cluster : model.getSettingsList()) {
			for (BaseSetting setting : cluster.getBaseSettingsList()) {
				String defaultValue = setting.hasOptionsMap() ? (String) setting.getOptionsMap().keySet().iterator().next() : "";
				setting.setValue(preferences(context, setting).getString(setting.getKey(), defaultValue));
			}
		}
		return model;
	}

	/**
	 * Stores the values of the model.
	 */
	public void save(ISettingsGroupModel model, Context context) {
		for (ClusterSetting cluster : model.getSettingsList()) {
			for (BaseSetting setting : cluster.getBaseSettingsList()) {
				if (setting.getValue() != null) {
					preferences(context, setting).edit().putString(setting.getKey(), setting.getValue().toString()).commit();
				}
			}
		}
	}

	private SharedPreferences preferences(Context context, BaseSetting setting) {
		return context.getSharedPreferences(setting.getPreferencesName(), Context.MODE_PRIVATE);
	}
}
