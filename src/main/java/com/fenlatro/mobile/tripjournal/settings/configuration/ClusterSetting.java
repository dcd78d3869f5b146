package com.fenlatro.mobile.tripjournal.settings.configuration;

import java.util.List;

/**
 * A titled group of settings shown as one row.
 */
public class ClusterSetting {

	private final String title;
	private final int iconId;
	private final List<BaseSetting> baseSettingsList;

	public ClusterSetting(String title, int iconId, List<BaseSetting> baseSettingsList) {
		this.title = title;
		this.iconId = iconId;
		this.baseSettingsList = baseSettingsList;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * The drawable of the row's icon, 0 for none.
	 */
	public int getIconId() {
		return iconId;
	}

	public List<BaseSetting> getBaseSettingsList() {
		return baseSettingsList;
	}
}
