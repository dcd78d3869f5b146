/*
 * Builds the photo and video parts of a waypoint's XML for a Facebook export. For each waypoint it
 * reads the pictures or videos stored for its trip and id. It keeps only those with a Facebook
 * media-export record under the current Facebook user name and the matching media kind. Each kept
 * item is written by the photo or video filler into one shared byte buffer. That buffer is then
 * decoded to text and put into the template map under the photos or videos placeholder; addVideos
 * supplies the buffer that addWaypointVideos fills.
 */
package com.fenlatro.mobile.tripjournal.facebook.exportxml;

import android.content.Context;
import android.database.Cursor;

import com.fenlatro.mobile.tripjournal.common.CleanupUtils;
import com.fenlatro.mobile.tripjournal.common.EncodingUtils;
import com.fenlatro.mobile.tripjournal.emailexport.kmzexport.kmz.ExportException;
import com.fenlatro.mobile.tripjournal.exporter.AccountStorage;
import com.fenlatro.mobile.tripjournal.exporter.ExportType;
import com.fenlatro.mobile.tripjournal.exporter.ExportXmlWaypointTemplateFiller;
import com.fenlatro.mobile.tripjournal.model.MediaExport;
import com.fenlatro.mobile.tripjournal.model.Picture;
import com.fenlatro.mobile.tripjournal.model.Track;
import com.fenlatro.mobile.tripjournal.persistence.MediaDao;
import com.fenlatro.mobile.tripjournal.persistence.MediaExportDao;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.persistence.sql.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

public class FacebookXmlWaypointTemplateFiller extends ExportXmlWaypointTemplateFiller {

    public FacebookXmlWaypointTemplateFiller(Context context) {
        super(context);
    }

    @Override
    protected void addWaypointPhotos(Track targetObject, Map<String, String> result) throws ExportException {
        // Shared by every fillValues call in the loop below, so the kept photos accumulate in
        // cursor order.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        FacebookXmlPhotoTemplateFiller photoFiller = new FacebookXmlPhotoTemplateFiller(context);
        Cursor c = null;
        try {
            c = PersistenceClient.getDaoFactory().getMediaDao().getPictures(targetObject.getTripId(), targetObject.getId());
            // An empty cursor skips the loop entirely, and the photos placeholder is still put,
            // from an empty buffer.
            if (c.moveToFirst()) {
                do {
                    Picture photo = ObjectMapper.mapPicture(c, false);
                    MediaExportDao mDao = PersistenceClient.getDaoFactory().getMediaExportDao();
                    String facebookUserName = new AccountStorage(context).getAccount(ExportType.FACEBOOK).getUserName();
                    MediaExport me = mDao.getMediaExport(targetObject.getTripId(), photo.getId(), ExportType.FACEBOOK,
                            facebookUserName, targetObject.getId(), "PHOTO");
                    // A photo with no Facebook export record for this trip, waypoint, user and
                    // PHOTO kind is left out of the XML.
                    if (me != null) {
                        photoFiller.fillValues(baos, photo, DUMMY_PROGRESS);
                    }
                } while (c.moveToNext());
            }
        } finally {
            // The cursor is declared null before the try so this block can reach it even when
            // getPictures itself throws; it runs on every exit path.
            CleanupUtils.cleanupCursor(c);
        }
        // Put only after the cursor is released; unlike the videos key, this key is set whenever
        // the method completes, even with no photos.
        result.put("{{__PHOTOS__}}", EncodingUtils.decode(baos.toByteArray()));
    }

    /**
     * Add videos for waypoint
     *
     * @param targetObject - waypoint
     * @param result       - map of values for the template
     * @param baos         - array of bytes for storing data
     * @throws com.fenlatro.mobile.tripjournal.emailexport.kmzexport.kmz.ExportException
     * @throws java.io.IOException
     */
    private void addWaypointVideos(Track targetObject, Map<String, String> result, ByteArrayOutputStream baos) throws ExportException, IOException {
        FacebookXmlVideoTemplateFiller videoFiller = new FacebookXmlVideoTemplateFiller(context);

        MediaDao mediaDao = PersistenceClient.getDaoFactory().getMediaDao();
        String facebookUserName = new AccountStorage(context).getAccount(ExportType.FACEBOOK).getUserName();
        // Counted before the loop and separately from the per-video records checked below; this
        // count alone decides whether the videos placeholder is written.
        int exportedVideosCount = PersistenceClient.getDaoFactory().getMediaExportDao().
                getExportedWaypointVideosCount(targetObject.getTripId(), targetObject.getId(),
                        facebookUserName);

        Cursor c = null;
        try {
            c = mediaDao.getVideos(targetObject.getTripId(), targetObject.getId());
            if (c.moveToFirst()) {
                do {
                    Picture video = ObjectMapper.mapPicture(c, false);
                    MediaExportDao mDao = PersistenceClient.getDaoFactory().getMediaExportDao();
                    String currentUserName = new AccountStorage(context).getAccount(ExportType.FACEBOOK).getUserName();
                    MediaExport me = mDao.getMediaExport(targetObject.getTripId(), video.getId(), ExportType.FACEBOOK,
                            currentUserName, targetObject.getId(), "VIDEO");
                    // Same filter as for photos, with the media kind set to VIDEO.
                    if (me != null) {
                        videoFiller.fillValues(baos, video, DUMMY_PROGRESS);
                    }
                } while (c.moveToNext());
            }
        } finally {
            CleanupUtils.cleanupCursor(c);
        }
        // With a count of zero the key is not put, so the map keeps whatever it held for the
        // videos placeholder; otherwise the decoded buffer, e.g. two filled videos, is wrapped in
        // a single videos element.
        if (exportedVideosCount > 0) {

            String xmlVideos = "<videos>" + EncodingUtils.decode(baos.toByteArray()) + "</videos>";
            result.put("{{__VIDEOS__}}", xmlVideos);
        }
    }

    @Override
    protected void addVideos(Track targetObject, Map<String, String> result) throws ExportException, IOException {
        // Initial capacity of 8192 bytes; the stream grows past that as needed.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(8192);
        addWaypointVideos(targetObject, result, baos);
    }
}
