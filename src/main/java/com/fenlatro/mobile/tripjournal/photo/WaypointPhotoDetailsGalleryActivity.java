package com.fenlatro.mobile.tripjournal.photo;

import android.database.Cursor;

import com.fenlatro.mobile.tripjournal.persistence.MediaDao;

/**
 * The full-screen gallery of the photos and videos of the waypoint in the WAYPOINT_ID extra.
 */
public class WaypointPhotoDetailsGalleryActivity extends TripPhotoDetailsGalleryActivity {

    @Override
    protected Cursor queryPhotos(MediaDao mediaDao) {
        return mediaDao.getMediaItemsWithData(tripId, getIntent().getIntExtra("WAYPOINT_ID", -100));
    }
}
