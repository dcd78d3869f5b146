package com.fenlatro.mobile.tripjournal.settings.configuration;

import java.util.List;

/**
 * A group of settings shown as one list.
 */
public interface ISettingsGroupModel {

	/**
	 * The rows of the list.
	 */
	List<ClusterSetting> getSettingsList();
}
