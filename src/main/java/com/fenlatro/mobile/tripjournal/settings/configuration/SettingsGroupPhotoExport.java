/*
 * Builds the model that ConfigurationService loads and saves for the photo export screen: two
 * rows, each holding one setting in the PhotoExportSettingsMapper preference file, and each option
 * maps its stored value to itself as the label.
 */
package com.fenlatro.mobile.tripjournal.settings.configuration;

import android.content.Context;

import com.fenlatro.mobile.tripjournal.settings.mapper.PhotoExportSettingsMapper;
import com.fenlatro.mobile.tripjournal.settings.mapper.PhotoSizeOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The photo export settings: the photo size and which photos are exported, stored where
 * PhotoExportSettingsMapper reads them.
 */
public class SettingsGroupPhotoExport implements ISettingsGroupModel {

	private final List<ClusterSetting> settingsList = new ArrayList<ClusterSetting>();

	public SettingsGroupPhotoExport(Context context) {
		// LinkedHashMap keeps the options in insertion order, and ConfigurationService.get takes
		// the first key as the value when none is stored, so the first size of PhotoSizeOptions
		// and "All pictures" are the defaults.
		Map<Object, String> sizes = new LinkedHashMap<Object, String>();
		for (String label : PhotoSizeOptions.getOptions().keySet()) {
			sizes.put(label, label);
		}
		Map<Object, String> types = new LinkedHashMap<Object, String>();
		types.put("All pictures", "All pictures");
		types.put("Waypoint default photos", "Waypoint default photos");

		settingsList.add(new ClusterSetting("Photo size", 0, Arrays.asList(new BaseSetting(
				PhotoExportSettingsMapper.PHOTOS_EXPORT_PREFERENCE, PhotoExportSettingsMapper.PHOTOS_EXPORT_SIZE_PREFERENCE, sizes, false))));
		settingsList.add(new ClusterSetting("Photos to export", 0, Arrays.asList(new BaseSetting(
				PhotoExportSettingsMapper.PHOTOS_EXPORT_PREFERENCE, PhotoExportSettingsMapper.PHOTOS_EXPORT_TYPE_PREFERENCE, types, false))));
	}

	@Override
	public List<ClusterSetting> getSettingsList() {
		return settingsList;
	}
}
