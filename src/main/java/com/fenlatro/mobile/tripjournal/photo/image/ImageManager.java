package com.fenlatro.mobile.tripjournal.photo.image;

import com.fenlatro.mobile.tripjournal.TripJournalApplication;

/**
 * Access to the storage of the images.
 */
public class ImageManager {

	/**
	 * True when the external storage is mounted and writable.
	 */
	public static boolean hasStorage() {
		return TripJournalApplication.hasStorage();
	}
}
