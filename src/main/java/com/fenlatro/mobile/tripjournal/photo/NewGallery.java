/*
 * Shows a trip's media, or one waypoint's media, in the PhotosActivity grid, chosen by whether the
 * WAYPOINT_ID extra is positive. finishViewUpdate reads both ids from the intent before running
 * the superclass step. getPictures and onPhotoThumbClick branch on the same waypoint test.
 */
package com.fenlatro.mobile.tripjournal.photo;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import com.fenlatro.mobile.tripjournal.common.IntentFactory;
import com.fenlatro.mobile.tripjournal.common.NavigationDecorator;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournallite.R;

/**
 * The photo and video grid of the trip in the TRIP_ID extra or, with a WAYPOINT_ID extra, of that
 * waypoint, with the context menu of PhotosActivity. A tap opens the full-screen gallery there.
 */
public class NewGallery extends PhotosActivity {

    private int tripId;
    private int waypointId;

    @Override
    protected void finishViewUpdate(Bundle savedInstanceState) {
        // Missing extras read as -100, which is not positive, so without WAYPOINT_ID the trip's
        // media are shown.
        tripId = getIntent().getIntExtra("TRIP_ID", -100);
        waypointId = getIntent().getIntExtra("WAYPOINT_ID", -100);
        super.finishViewUpdate(savedInstanceState);
        addContextMenu(gallery);
    }

    @Override
    protected NavigationDecorator getNavigationDecorator() {
        return new NavigationDecorator(getScreenTitle(), null);
    }

    @Override
    protected int getTripId() {
        return tripId;
    }

    @Override
    protected String getScreenTitle() {
        return getString(R.string.Photos_title);
    }

    @Override
    protected Cursor getPictures() {
        // A waypoint id of 0 or below, including the -100 default, falls back to all media of the
        // trip.
        if (waypointId > 0) {
            return PersistenceClient.getDaoFactory().getMediaDao().getMediaItems(tripId, waypointId);
        }
        return PersistenceClient.getDaoFactory().getMediaDao().getTripMediaItems(tripId);
    }

    @Override
    protected void onPhotoThumbClick(final int tripId, final int position) {
        Intent intent = IntentFactory.getInstance().createIntent(this, waypointId > 0
                ? IntentFactory.WAYPOINT_PHOTO_DETAILS_GALLERY : IntentFactory.TRIP_PHOTO_DETAILS_GALLERY);
        intent.putExtra("TRIP_ID", tripId);
        // The waypoint id is passed even for the trip gallery, where it holds whatever value was
        // read from the intent.
        intent.putExtra("WAYPOINT_ID", waypointId);
        intent.putExtra(TripPhotoDetailsGalleryActivity.POSITION, position);
        startActivity(intent);
    }
}
