/*
 * Document-level template filler for the mail export. It swaps in the mail waypoint filler,
 * reports that no videos have coordinates, and skips trip videos. Trip-level pictures go through
 * MailExportPhotoTemplateFiller directly to the output stream, in cursor order, with no buffering.
 * Their links depend on the photo mappings that TripExporter records before the document is
 * filled.
 */
package com.fenlatro.mobile.tripjournal.emailexport.export;

import android.content.Context;
import android.database.Cursor;

import com.fenlatro.mobile.tripjournal.common.CleanupUtils;
import com.fenlatro.mobile.tripjournal.emailexport.kmzexport.kmz.ExportException;
import com.fenlatro.mobile.tripjournal.exporter.ExportXmlDocumentTemplateFiller;
import com.fenlatro.mobile.tripjournal.model.Picture;
import com.fenlatro.mobile.tripjournal.model.Trip;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.persistence.sql.ObjectMapper;

import java.io.IOException;
import java.io.OutputStream;

public class MailXmlDocumentTemplateFiller extends ExportXmlDocumentTemplateFiller {

    public MailXmlDocumentTemplateFiller(Context context) {
        super(context);
        // This runs after super, so it replaces the waypoint filler the parent set. Waypoints are
        // then rendered with mail photo links and without videos.
        this.exportXmlWaypointTemplateFiller = 
            new MailExportWaypointTemplateFiller(context);
    }

	@Override
    protected boolean hasVideoCoordinates(int tripId) {
    	return false;
    }
    
    @Override
    protected void addTripVideos(Trip targetObject, OutputStream os,
            String videoTemplate) throws ExportException, IOException {
        // No videos in this export type
    }

    @Override
    protected void addTripPhotos(Trip targetObject, OutputStream os)
            throws ExportException {
        Cursor cursor = null;
        MailExportPhotoTemplateFiller photoFiller = 
            new MailExportPhotoTemplateFiller(context);
        try {
            // Only pictures attached to the trip itself are read here; waypoint pictures are
            // handled by the waypoint filler.
            cursor = PersistenceClient.getDaoFactory().getMediaDao().getTripPictures(
                    targetObject.getId());
            if (cursor.moveToFirst()) {
                do {
                    Picture photo = ObjectMapper.mapPicture(cursor, false);
                    photoFiller.fillValues(os, photo, DUMMY_PROGRESS);
                } while (cursor.moveToNext());
            }
        } finally {
            // Runs even when filling a picture fails, so the cursor is not left open.
            CleanupUtils.cleanupCursor(cursor);
        }
    }
}
