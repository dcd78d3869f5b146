/*
 * Static helpers that carry out picture and video actions for a waypoint's media through DAOs from
 * PersistenceClient's factory. Removing a comment and deleting a photo first show an AlertDialog
 * and act only when OK is pressed; setAsDefaultPhoto runs without confirmation. The start methods
 * that return an Intent only build it with the ids the target screen needs and leave launching to
 * the caller, while the upload helpers launch their export screen themselves. Where a Handler is
 * passed, it receives empty message 0 after the database work ends so the caller can refresh.
 */
package com.fenlatro.mobile.tripjournal.photo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;

import com.fenlatro.mobile.tripjournal.common.IntentFactory;
import com.fenlatro.mobile.tripjournal.model.LocationData;
import com.fenlatro.mobile.tripjournal.model.MediaExport;
import com.fenlatro.mobile.tripjournal.model.Picture;
import com.fenlatro.mobile.tripjournal.model.Waypoint;
import com.fenlatro.mobile.tripjournal.persistence.MediaDao;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.persistence.WaypointDao;
import com.fenlatro.mobile.tripjournal.persistence.sql.ObjectMapper;

/**
 * Methods for administration of pictures on waypoints. Encapsulates the UI
 * dialogs and navigation decisions.
 */
public class PhotoAdmin {
    /**
     * PHOTO_COMMENT and COMMENT are extra keys; ATTACH_COMMENT and EDIT_COMMENT are the values
     * stored under COMMENT to tell the comment screen whether a comment already exists.
     */
    public static final String PHOTO_COMMENT = "photo_comment";
    public static final String COMMENT = "comment";
    public static final String ATTACH_COMMENT = "Add";
    public static final String EDIT_COMMENT = "Edit";

    /**
     * Asks for confirmation and then removes the comment of the photo.
     * 
     * @param photoId
     */
    public static void startDeleteComment(final Context context, String confirmationLabel, String message, String okButton,
            String cancelButton, final int photoId) {

        // The cancel listener is empty: the dialog closes on either button, and only OK changes
        // data.
        new AlertDialog.Builder(context).setTitle(confirmationLabel).setMessage(message).setNegativeButton(
                cancelButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }

        }).setPositiveButton(okButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                deletePhotoComment(photoId);
            }
        }).show();
    }

    /**
     * 
     * @param photoId
     */
    private static Picture deletePhotoComment(int photoId) {
        // The comment is removed by loading the picture, setting its comment to null and saving
        // the whole item back, so its other fields keep their stored values.
        Picture picture = PersistenceClient.getDaoFactory().getMediaDao().getMediaItem(photoId, false);
        picture.setComment(null);
        MediaDao pictureDao = PersistenceClient.getDaoFactory().getMediaDao();
        Picture savedPicture = pictureDao.saveMediaItem(picture, false);
        return savedPicture;
    }

    public static Intent startAttachComment(Context context, int tripId, int photoId) {
        // Builds the intent without starting it; the caller launches it.
        Intent createIntent = IntentFactory.getInstance().createIntent(context, IntentFactory.PHOTO_COMMENT);
        createIntent.putExtra("TRIP_ID", tripId);
        createIntent.putExtra("PHOTO_ID", photoId);
        Picture picture = PersistenceClient.getDaoFactory().getMediaDao().getMediaItem(photoId, false);
        // An existing comment is passed for editing under mode Edit; otherwise an empty string
        // goes with mode Add, so the receiver always gets non-null text.
        if (picture.getComment() != null) {
            createIntent.putExtra(PHOTO_COMMENT, picture.getComment());
            createIntent.putExtra(COMMENT, EDIT_COMMENT);
        } else {
            createIntent.putExtra(PHOTO_COMMENT, "");
            createIntent.putExtra(COMMENT, ATTACH_COMMENT);
        }
        return createIntent;
    }

    public static void startDeletePhoto(final Handler handler, final Context context, final int pictureId, String confirmationLabel,
            String message, String okButton, String cancelButton) {

        new AlertDialog.Builder(context).setTitle(confirmationLabel).setMessage(message).setNegativeButton(
                cancelButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }

        }).setPositiveButton(okButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                deletePhoto(pictureId);
                // The handler gets message 0 only after the delete has returned, so the caller
                // refreshes against data without the photo.
                handler.sendEmptyMessage(0);
            }
        }).show();

    }

    /**
     * 
     * @param pictureId
     */
    private static void deletePhoto(int pictureId) {
        MediaDao pictureDao = PersistenceClient.getDaoFactory().getMediaDao();
        pictureDao.deleteMediaItem(pictureId);
    }

    /**
     * 
     * @param photoId
     * @param calledFromConextMenu
     *            not used
     */
    public static Intent startRenamePhoto(Context context, int tripId, int photoId,
            boolean calledFromConextMenu) {
        // Returned unlaunched, carrying only the trip and photo ids.
        Intent createIntent = IntentFactory.getInstance().createIntent(context, IntentFactory.RENAME_PHOTO);
        createIntent.putExtra("TRIP_ID", tripId);
        createIntent.putExtra("PHOTO_ID", photoId);
        return createIntent;

    }

    /**
     * 
     * @param photoId
     */
    public static Intent startLocateOnMap(Context context, int photoId, int activityIndex) {
        Intent intent = IntentFactory.getInstance().createIntent(context, IntentFactory.VIEW_MAP);
        Picture photo = PersistenceClient.getDaoFactory().getMediaDao().getMediaItem(photoId, false);
        // The map screen receives the next activity index, e.g. 2 becomes 3, and the photo's
        // creation time in milliseconds as the selected track timestamp.
        intent.putExtra("CURRENT_ACTVITY_INDEX", activityIndex + 1);
        intent.putExtra("TRIP_ID", photo.getTripId());
        intent.putExtra("SelectedTrackTimestamp", photo.getCreated().getTime());
        intent.putExtra("IntentSource", 10);

        // Coordinates are added only when the photo has a location; without one the map gets just
        // the trip, timestamp and source extras.
        LocationData loc = photo.getLocation();
        if (loc != null) {
            intent.putExtra("LocationLatitude", loc.getLatitude());
            intent.putExtra("LocationLongitude", loc.getLongitude());
        }

        return intent;
    }

    /**
     * 
     * @param photoId
     */
    public static void setAsDefaultPhoto(final Handler handler, Context context, int photoId, int activityIndex) {

        MediaDao pictureDao = PersistenceClient.getDaoFactory().getMediaDao();
        WaypointDao waypointDao = PersistenceClient.getDaoFactory().getWaypointDao();
        Picture photo = pictureDao.getMediaItem(photoId, false);

        // The waypoint's current default picture, if any, is loaded first so its flag can be
        // cleared and saved before the new photo takes over.
        Picture defaultPictureForWaypoint = pictureDao.getDefaultWaypointMediaItem(photo.getTripId(), photo.getWaypointId(), true);
        if (defaultPictureForWaypoint != null) {
            defaultPictureForWaypoint.setDefaultForWaypoint(false);
            pictureDao.saveMediaItem(defaultPictureForWaypoint, false);
        }

        photo.setDefaultForWaypoint(true);
        Waypoint waypoint = waypointDao.getWaypoint(photo.getWaypointId());
        // The waypoint stores the new default's position and thumbnail magic, copied from the
        // photo.
        waypoint.setDefaultPicturePosition(photo.getPosition());
        waypoint.setDefaultPictureThumbMagic(photo.getMiniThumbMagic());
        
        // The flag is also written by id through setDefaultForWaypoint, setting the new photo
        // before clearing the old one; the item and waypoint saves follow.
        pictureDao.setDefaultForWaypoint(photo.getId(), photo.getTripId(), true);
        if (defaultPictureForWaypoint != null) {
            pictureDao.setDefaultForWaypoint(defaultPictureForWaypoint.getId(), photo.getTripId(), false);
        }

        pictureDao.saveMediaItem(photo, false);
        waypointDao.saveWaypoint(waypoint);
        
        // clear the default flag of the waypoint's photo exports
        Cursor cursor = PersistenceClient.getDaoFactory().getMediaExportDao().getMediaExport(photo.getTripId(),
                photo.getWaypointId(),
                "PHOTO");

        // moveToFirst returns false on an empty cursor, so a waypoint with no PHOTO exports skips
        // the loop; otherwise each row is mapped to a MediaExport and has its default flag
        // cleared.
        if (cursor.moveToFirst()) {
            do {
                MediaExport mediaExport = ObjectMapper.mapMediaExport(cursor);
                    PersistenceClient.getDaoFactory().getMediaExportDao().setNotDefaultForWaypoint(
                            mediaExport);
            } while (cursor.moveToNext());
        }

        // The cursor opened in this method is closed here once every row is handled.
        cursor.close();
        
        // Message 0 is sent only after all writes, so the caller's refresh sees the new default.
        handler.sendEmptyMessage(0);

    }

    /**
     * Unlike the intent builders above, the upload helpers start their export screen directly,
     * passing the trip id and the video id as ENTITY_ID.
     */
    public static void startYoutubeUpload(Context context, int videoId, int tripId) {

        Intent intent = IntentFactory.getInstance().createIntent(context, IntentFactory.YOUTUBE_EXPORT_ACTIVITY);
        intent.putExtra("TRIP_ID", tripId);
        intent.putExtra("ENTITY_ID", videoId);
        context.startActivity(intent);

    }

    public static void startFacebookVideoUpload(Context context, int videoId, int tripId) {

        Intent intent = IntentFactory.getInstance().createIntent(context, IntentFactory.FACEBOOK_VIDEO_EXPORT_ACTIVITY);
        intent.putExtra("TRIP_ID", tripId);
        intent.putExtra("ENTITY_ID", videoId);
        context.startActivity(intent);

    }
    

    /**
     * Same TRIP_ID and ENTITY_ID extras as the other upload helpers; only the export screen
     * differs.
     */
    public static void startPicasaVideoUpload(Context context, int videoId, int tripId) {

        Intent intent = IntentFactory.getInstance().createIntent(context, IntentFactory.PICASA_VIDEO_EXPORT_ACTIVITY);
        intent.putExtra("TRIP_ID", tripId);
        intent.putExtra("ENTITY_ID", videoId);
        context.startActivity(intent);

    }    
    
    /**
     * Also launched at once from the given context, with no result returned to the caller.
     */
    public static void startFlickrVideoUpload(Context context, int videoId, int tripId) {

        Intent intent = IntentFactory.getInstance().createIntent(context, IntentFactory.FLICKR_VIDEO_EXPORT_ACTIVITY);
        intent.putExtra("TRIP_ID", tripId);
        intent.putExtra("ENTITY_ID", videoId);
        context.startActivity(intent);

    }     

}
