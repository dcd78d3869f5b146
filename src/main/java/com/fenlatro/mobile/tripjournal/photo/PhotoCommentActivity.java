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
 * Adds or edits the comment of the photo or video given by the PHOTO_ID extra, starting from the
 * extras that PhotoAdmin.startAttachComment puts: the comment text in "photo_comment" and "Add" or
 * "Edit" in "comment". Save stores the comment and closes; an empty one is stored as none.
 */
public class PhotoCommentActivity extends Activity {

    private int photoId;
    private EditText commentEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_comment);

        photoId = getIntent().getIntExtra("PHOTO_ID", -100);
        boolean edit = "Edit".equals(getIntent().getStringExtra("comment"));
        setTitle(edit ? R.string.ContextMenu_Edit_comment : R.string.ContextMenu_Attach_comment);

        commentEditText = (EditText) findViewById(R.id.photo_comment_edit_text);
        commentEditText.setText(getIntent().getStringExtra("photo_comment"));
        findViewById(R.id.photo_comment_save_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String comment = commentEditText.getText().toString().trim();
                MediaDao mediaDao = PersistenceClient.getDaoFactory().getMediaDao();
                Picture picture = mediaDao.getMediaItem(photoId, false);
                picture.setComment(comment.length() == 0 ? null : comment);
                mediaDao.saveMediaItem(picture, false);
                finish();
            }
        });
    }
}
