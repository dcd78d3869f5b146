/*
 * Turns stored photo export choices into values: a PhotoSize, and whether all pictures or only
 * waypoint default photos are sent. Both getters read the same "PhotosExportSizePreference" file.
 * When nothing is saved, each falls back to the first entry of its option map, so the insertion
 * order of those LinkedHashMaps decides the defaults.
 */
package com.fenlatro.mobile.tripjournal.settings.mapper;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenlatro.mobile.tripjournal.settings.configuration.PhotoSize;

import java.util.LinkedHashMap;
import java.util.Map;

public class PhotoExportSettingsMapper {

	public static final String PHOTOS_EXPORT_SIZE_PREFERENCE = "PhotosExportSizePreference";
	public static final String PHOTOS_EXPORT_TYPE_PREFERENCE = "PhotosExportTypePreference";
	public static final String PHOTOS_EXPORT_PREFERENCE = "PhotosExportSizePreference";
	
	private Context context;
	/**
	 * Label-to-size map in the order PhotoSizeOptions builds it; its first entry serves as the
	 * default size.
	 */
	private static Map<String, PhotoSize> photoSizeOptions = PhotoSizeOptions.getOptions();
	
	private static Map<String, Boolean> photoExportTypeOptions = new LinkedHashMap<String, Boolean>();
	static {
		photoExportTypeOptions.put("All pictures", true);
		photoExportTypeOptions.put("Waypoint default photos", false);
	}
	
	public PhotoExportSettingsMapper(Context context) {
		this.context = context;
	}

	public PhotoSize getPhotoSize() {
        SharedPreferences preferences = context.getSharedPreferences(PHOTOS_EXPORT_SIZE_PREFERENCE, Context.MODE_PRIVATE);
        // The default key is the first label, SIZE_480's, so a fresh install gets SIZE_480; an
        // unknown stored label returns null.
        String photoSizePref = preferences.getString(PHOTOS_EXPORT_SIZE_PREFERENCE, photoSizeOptions.entrySet().iterator().next().getKey());
        return photoSizeOptions.get(photoSizePref);
	}
	
	public boolean getPhotoSelection() {
        SharedPreferences preferences = context.getSharedPreferences(PHOTOS_EXPORT_SIZE_PREFERENCE, Context.MODE_PRIVATE);
        // Defaults to "All pictures", which maps to true. An unknown stored label makes get return
        // null, and unboxing that null to the boolean return throws a NullPointerException.
        String photoTypePref = preferences.getString(PHOTOS_EXPORT_TYPE_PREFERENCE, photoExportTypeOptions.entrySet().iterator().next().getKey());
        return photoExportTypeOptions.get(photoTypePref);
	}
	
}
