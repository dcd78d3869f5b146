/*
 * Shows a single picture full-screen by reusing the photo details gallery screen with a cursor
 * that getMediaItem builds from the id in the "PHOTO_ID" extra. finishViewUpdate reads that id and
 * finds the gallery view. onResume then either refreshes the open cursor or loads it and builds a
 * ViewPool and adapter, so it relies on both values having been set first. The menu is turned off.
 */
package com.fenlatro.mobile.tripjournal.photo;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.Gallery;

import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.persistence.MediaDao;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournallite.R;

public class OnePictureFullscreenActivity extends PhotoDetailsGalleryActivity {
    private static final String TAG = "OnePictureFullscreenActivity";

    private Cursor photos;
    /**
     * Set from the "PHOTO_ID" extra; -100 marks that the extra was missing.
     */
    int photoId;
    ViewPool viewPool;

    
    @Override
    public Cursor getPhotos() {
        return photos;
    }


    @Override
    public void releaseResources() {
        viewPool = null;
    }

    @Override
    protected boolean showMenu() {
        return false;
    }
    
    @Override
    protected void finishViewUpdate(Bundle savedInstanceState) {
        photoId = getIntent().getIntExtra("PHOTO_ID", -100);
        // A missing id is only logged; the activity carries on and onResume still asks for the
        // item with id -100.
        if (photoId == -100) {
            LoggingUtil.e(TAG, "No photo id has been sent.");
        }
        gallery = (Gallery) findViewById(R.id.photo_details_main_gallery);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On later resumes the open cursor is refreshed in place, keeping adapter and position; a
        // new cursor, pool and adapter are built only when no open cursor exists.
        if (photos != null && !photos.isClosed()) {
            photos.requery();
        } else {
            MediaDao photoManager = PersistenceClient.getDaoFactory().getMediaDao();
            photos = photoManager.getMediaItem(photoId);
            // startManagingCursor ties the cursor to the activity lifecycle, so the activity
            // deactivates and closes it.
            startManagingCursor(photos);
            viewPool = new ViewPool(getApplicationContext());
            GalleryCursorAdapter galleryCursorAdapter = new GalleryCursorAdapter(photos, viewPool);            
            //call the setAdapter method after setting the cursor
            gallery.setAdapter(galleryCursorAdapter);
            
            gallery.setSelection(0);
        }
    }

}
