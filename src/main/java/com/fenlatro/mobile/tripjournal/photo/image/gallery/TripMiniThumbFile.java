package com.fenlatro.mobile.tripjournal.photo.image.gallery;

/**
 * The mini thumbnails of one trip, by position of the picture in the trip.
 */
public class TripMiniThumbFile extends MiniThumbFile {

	public TripMiniThumbFile(int tripId) {
		super("trip_" + tripId + ".thumbs");
	}
}
