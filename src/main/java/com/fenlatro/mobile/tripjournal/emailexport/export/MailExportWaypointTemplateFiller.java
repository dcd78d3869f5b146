/*
 * Fills a waypoint's {{__PHOTOS__}} placeholder for the mail export. Each picture stored for the
 * waypoint's trip and id is rendered through MailExportPhotoTemplateFiller into one in-memory
 * buffer. The buffer is decoded into a single string value. Videos add nothing to the result.
 * MailXmlDocumentTemplateFiller installs this filler in place of the inherited waypoint filler.
 */
package com.fenlatro.mobile.tripjournal.emailexport.export;

import android.content.Context;
import android.database.Cursor;

import com.fenlatro.mobile.tripjournal.common.CleanupUtils;
import com.fenlatro.mobile.tripjournal.common.EncodingUtils;
import com.fenlatro.mobile.tripjournal.emailexport.kmzexport.kmz.ExportException;
import com.fenlatro.mobile.tripjournal.exporter.ExportXmlWaypointTemplateFiller;
import com.fenlatro.mobile.tripjournal.model.Picture;
import com.fenlatro.mobile.tripjournal.model.Track;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.persistence.sql.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

public class MailExportWaypointTemplateFiller extends
        ExportXmlWaypointTemplateFiller {

    public MailExportWaypointTemplateFiller(Context context) {
        super(context);
    }

    @Override
    protected void addWaypointPhotos(Track targetObject,
            Map<String, String> result) throws ExportException {
        // Photo fragments are buffered rather than streamed because the result map needs the
        // combined text as one placeholder value.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        MailExportPhotoTemplateFiller photoFiller = 
            new MailExportPhotoTemplateFiller(context);
        Cursor cursor = null;
        try {
            cursor = PersistenceClient.getDaoFactory().getMediaDao().getPictures(
                    targetObject.getTripId(), targetObject.getId());
            // When the cursor is empty, the placeholder is still set, from an empty buffer.
            if (cursor.moveToFirst()) {
                do {
                    Picture photo = ObjectMapper.mapPicture(cursor, false);
                    photoFiller.fillValues(baos, photo, DUMMY_PROGRESS);
                } while (cursor.moveToNext());
            }
        } finally {
            // The cursor is released in finally, so it is also released when mapping or filling a
            // picture throws.
            CleanupUtils.cleanupCursor(cursor);
        }
        result.put("{{__PHOTOS__}}", EncodingUtils.decode(baos.toByteArray()));
    }

    @Override
    protected void addVideos(Track targetObject, Map<String, String> result)
            throws ExportException, IOException {
        // No videos in this export type
    }
}
