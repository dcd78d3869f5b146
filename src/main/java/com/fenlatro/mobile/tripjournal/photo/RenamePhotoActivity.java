/*
 * Loads the media item once to set the title and prefill the name. On Save it loads the item again
 * by id, sets only the name and saves it.
 */
package com.fenlatro.mobile.tripjournal.photo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.fenlatro.mobile.tripjournal.model.Picture;
import com.fenlatro.mobile.tripjournal.persistence.MediaDao;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournallite.R;

/**
 * Edits the name of the photo or video given by the PHOTO_ID extra; Save stores it and closes.
 */
public class RenamePhotoActivity extends Activity {

    private int photoId;
    private EditText nameEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rename_photo);

        // A missing PHOTO_ID extra reads as -100.
        photoId = getIntent().getIntExtra("PHOTO_ID", -100);
        Picture picture = PersistenceClient.getDaoFactory().getMediaDao().getMediaItem(photoId, false);
        setTitle(picture.isVideo() ? R.string.ContextMenu_Rename_video : R.string.ContextMenu_Rename_photo);

        nameEditText = (EditText) findViewById(R.id.rename_photo_text);
        nameEditText.setText(picture.getName());
        findViewById(R.id.rename_photo_save_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MediaDao mediaDao = PersistenceClient.getDaoFactory().getMediaDao();
                // Reloaded at save time, so the item's other fields are taken from the store as
                // they are then, not as they were when the screen opened.
                Picture picture = mediaDao.getMediaItem(photoId, false);
                // The text is saved as typed, without trimming, and may be empty.
                picture.setName(nameEditText.getText().toString());
                mediaDao.saveMediaItem(picture, false);
                finish();
            }
        });
    }
}
