package com.fenlatro.mobile.tripjournal.photo;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.Gallery;

import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.persistence.MediaDao;
import com.fenlatro.mobile.tripjournallite.R;

/**
 * The full-screen gallery of the photos and videos of the trip in the TRIP_ID extra, opened at the
 * one in the POSITION extra.
 */
public class TripPhotoDetailsGalleryActivity extends PhotoDetailsGalleryActivity {

    /**
     * Extra: the position to open, in the order of the photo grid.
     */
    public static final String POSITION = "POSITION";

    private Cursor photos;
    int tripId;

    @Override
    public Cursor getPhotos() {
        return photos;
    }

    @Override
    public void releaseResources() {
    }

    @Override
    protected void finishViewUpdate(Bundle savedInstanceState) {
        super.finishViewUpdate(savedInstanceState);
        tripId = getIntent().getIntExtra("TRIP_ID", -100);
        gallery = (Gallery) findViewById(R.id.photo_details_main_gallery);
    }

    /**
     * The trip's media with their pictures, in the order of the photo grid.
     */
    protected Cursor queryPhotos(MediaDao mediaDao) {
        return mediaDao.getTripMediaItemsWithData(tripId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // As in OnePictureFullscreenActivity: a live cursor is refreshed, else queried anew.
        if (photos != null && !photos.isClosed()) {
            photos.requery();
        } else {
            photos = queryPhotos(PersistenceClient.getDaoFactory().getMediaDao());
            startManagingCursor(photos);
            gallery.setAdapter(new GalleryCursorAdapter(photos, new ViewPool(getApplicationContext())));
            gallery.setSelection(getIntent().getIntExtra(POSITION, 0));
        }
    }
}
