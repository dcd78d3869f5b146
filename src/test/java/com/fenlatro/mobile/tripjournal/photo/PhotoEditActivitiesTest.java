/*
 * Drives RenamePhotoActivity and PhotoCommentActivity under Robolectric against a fresh database.
 * A trip and a photo are saved, and each screen is started with the TRIP_ID and PHOTO_ID extras.
 * Then text is typed into its field and save is pressed. Each step checks that the screen finishes
 * and that the stored photo changed. A comment is first added, then replaced by blanks, and that
 * replacement is read back as null.
 */
package com.fenlatro.mobile.tripjournal.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.fenlatro.mobile.tripjournal.model.Picture;
import com.fenlatro.mobile.tripjournal.model.Trip;
import com.fenlatro.mobile.tripjournal.persistence.MediaDao;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.persistence.sql.ExportDatabase;
import com.fenlatro.mobile.tripjournallite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

/**
 * Renaming a photo and writing its comment, with the extras PhotoAdmin passes.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoEditActivitiesTest {

    /**
     * This is the Robolectric application. It serves as the context for the intents and for
     * reading the expected title strings.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setClass points the intent at the screen, and setup runs its lifecycle through to resume
     * before typing. Save must finish the screen.
     */
    private <T extends Activity> T type(Class<T> screen, Intent intent, int editId, String text, int saveId) {
        T activity = Robolectric.buildActivity(screen, intent.setClass(app, screen)).setup().get();
        ((EditText) activity.findViewById(editId)).setText(text);
        activity.findViewById(saveId).performClick();
        assertTrue(activity.isFinishing());
        return activity;
    }

    @Test
    public void typedNameAndCommentAreSaved() {
        // The database is fresh, so the trip and photo ids depend on no earlier test.
        ExportDatabase.reset();
        Trip trip = new Trip();
        trip.setName("Alps");
        trip.setStartDate(new Date(1000));
        trip = PersistenceClient.getDaoFactory().getTripDao().saveTrip(trip);
        Picture photo = new Picture();
        photo.setTripId(trip.getId());
        photo.setName("IMG_0001");
        photo.setCreated(new Date(2000));
        MediaDao media = PersistenceClient.getDaoFactory().getMediaDao();
        int id = media.saveMediaItem(photo, false).getId();
        // Each screen gets a copy of these extras, so the extras added for one step do not carry
        // into the next.
        Intent extras = new Intent().putExtra("TRIP_ID", trip.getId()).putExtra("PHOTO_ID", id);

        Activity rename = type(RenamePhotoActivity.class, new Intent(extras), R.id.rename_photo_text, "Lake view",
                R.id.rename_photo_save_button);
        assertEquals(app.getString(R.string.ContextMenu_Rename_photo), rename.getTitle().toString());
        assertEquals("Lake view", media.getMediaItem(id, false).getName());

        // "photo_comment" carries the current comment and "comment" the mode. Add is used for a
        // photo without a comment, and Edit gives the edit title.
        Intent attach = new Intent(extras).putExtra("photo_comment", "").putExtra("comment", "Add");
        type(PhotoCommentActivity.class, attach, R.id.photo_comment_edit_text, "Cold but clear", R.id.photo_comment_save_button);
        assertEquals("Cold but clear", media.getMediaItem(id, false).getComment());

        Intent edit = new Intent(extras).putExtra("photo_comment", "Cold but clear").putExtra("comment", "Edit");
        // A comment of blanks only is stored as null. The name saved by the rename stays in place.
        Activity editor = type(PhotoCommentActivity.class, edit, R.id.photo_comment_edit_text, "  ",
                R.id.photo_comment_save_button);
        assertEquals(app.getString(R.string.ContextMenu_Edit_comment), editor.getTitle().toString());
        assertNull(media.getMediaItem(id, false).getComment());
        assertEquals("Lake view", media.getMediaItem(id, false).getName());
    }
}
