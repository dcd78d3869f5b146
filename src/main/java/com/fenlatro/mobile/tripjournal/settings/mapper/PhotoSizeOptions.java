/*
 * Builds a new label-to-PhotoSize map on each call, keyed by each size's getLabel(), in the order
 * 480, 600, 768; PhotoExportSettingsMapper takes the first entry as the default.
 */
package com.fenlatro.mobile.tripjournal.settings.mapper;

import com.fenlatro.mobile.tripjournal.settings.configuration.PhotoSize;

import java.util.LinkedHashMap;

public class PhotoSizeOptions {

    public static LinkedHashMap<String, PhotoSize> getOptions() {
        LinkedHashMap<String, PhotoSize> mapOptions = new LinkedHashMap<String, PhotoSize>();
        mapOptions.put(PhotoSize.SIZE_480.getLabel(), PhotoSize.SIZE_480);
        mapOptions.put(PhotoSize.SIZE_600.getLabel(), PhotoSize.SIZE_600);
        mapOptions.put(PhotoSize.SIZE_768.getLabel(), PhotoSize.SIZE_768);
        return mapOptions;
    }
	
}
