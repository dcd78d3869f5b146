/*
 * Writes the trip XML document so that it lists only the pictures and videos that already have a
 * Facebook MediaExport record for the current account. Each media type is read from a cursor over
 * the trip's items. An item is passed to its Facebook template filler only when a record exists
 * for that trip, item and account. Videos are written only for the "{{__VIDEOS__}}" template
 * field, inside a videos element when the exported-video count is positive. hasVideoCoordinates
 * reports true only for a trip whose sole located media is one video.
 */
package com.fenlatro.mobile.tripjournal.facebook.exportxml;

import android.content.Context;
import android.database.Cursor;

import com.fenlatro.mobile.tripjournal.common.CleanupUtils;
import com.fenlatro.mobile.tripjournal.emailexport.kmzexport.kmz.ExportException;
import com.fenlatro.mobile.tripjournal.exporter.AccountStorage;
import com.fenlatro.mobile.tripjournal.exporter.ExportType;
import com.fenlatro.mobile.tripjournal.exporter.ExportXmlDocumentTemplateFiller;
import com.fenlatro.mobile.tripjournal.model.MediaExport;
import com.fenlatro.mobile.tripjournal.model.Picture;
import com.fenlatro.mobile.tripjournal.model.Trip;
import com.fenlatro.mobile.tripjournal.persistence.MediaDao;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.persistence.WaypointDao;
import com.fenlatro.mobile.tripjournal.persistence.sql.ObjectMapper;

import java.io.IOException;
import java.io.OutputStream;

public class FacebookXmlDocumentTemplateFiller extends ExportXmlDocumentTemplateFiller {

	public FacebookXmlDocumentTemplateFiller(Context c) {
		super(c);
		 // Assigned after super(c), so the Facebook waypoint filler is the one in place once
		 // construction ends.
		 exportXmlWaypointTemplateFiller = new FacebookXmlWaypointTemplateFiller(c);
	}

	
	@Override
	protected void addTripPhotos(Trip trip, OutputStream writer)  throws ExportException {
		Cursor pictureCursor = null;
		FacebookXmlPhotoTemplateFiller facebookXmlTripPhotosTemplateFiller= new FacebookXmlPhotoTemplateFiller(context);
		try{
			pictureCursor = PersistenceClient.getDaoFactory().getMediaDao().getTripPictures(trip.getId());
			// An empty cursor makes moveToFirst return false, and no photo is written.
			if(pictureCursor.moveToFirst()){
				do{
					final Picture picture = ObjectMapper.mapPicture(pictureCursor, false);
					// Looks up the account and the export record again for every row; a picture
					// with no record for this trip, picture and account is skipped.
					MediaExport mediaExport = PersistenceClient.getDaoFactory().getMediaExportDao().getMediaExport(trip.getId(), picture.getId(), ExportType.FACEBOOK, new AccountStorage(context).getAccount(ExportType.FACEBOOK).getUserName());
	                if(mediaExport != null) {
	                	facebookXmlTripPhotosTemplateFiller.fillValues(writer, picture, DUMMY_PROGRESS);
	                }
				}  while (pictureCursor.moveToNext());
			}
		   

		} 
		finally{
			// Runs in the finally block, so the cursor is handed to cleanup even when filling a
			// picture throws.
			CleanupUtils.cleanupCursor(pictureCursor);
		}
		
	}
	
	 private void addTripVideos(Trip trip, OutputStream writer) throws ExportException, IOException {
        Cursor videoCursor = null;
        String facebookUsername = new AccountStorage(context).getAccount(ExportType.FACEBOOK).getUserName();
        // The count is read once and decides both the opening and closing tag. With a count of 0
        // neither tag is written, but the loop still runs.
        int videosCount = PersistenceClient.getDaoFactory().getMediaExportDao().getExportedTripVideosCount(trip.getId(), facebookUsername);
        if(videosCount > 0){
            writeString(writer, "<videos>");
        }
        FacebookXmlVideoTemplateFiller facebookXmlVideoTemplateFiller = new FacebookXmlVideoTemplateFiller(context);
        try{
            videoCursor = PersistenceClient.getDaoFactory().getMediaDao().getTripVideos(trip.getId());
            if(videoCursor.moveToFirst()){
                do{
                    final Picture video = ObjectMapper.mapPicture(videoCursor, false);
                    // As with photos, only videos with a Facebook record for the current account
                    // are written.
                    MediaExport mediaExport = PersistenceClient.getDaoFactory().getMediaExportDao().getMediaExport(trip.getId(), video.getId(), ExportType.FACEBOOK, new AccountStorage(context).getAccount(ExportType.FACEBOOK).getUserName());
                    if(mediaExport != null) {
                        facebookXmlVideoTemplateFiller.fillValues(writer, video, DUMMY_PROGRESS);
                    }
                }  while (videoCursor.moveToNext());
            }
        } finally{
            CleanupUtils.cleanupCursor(videoCursor);
        }
        if(videosCount > 0){
            writeString(writer, "</videos>");
        }
    }
	 

    @Override
	protected void addTripVideos(Trip trip, OutputStream writer, String templateField) throws ExportException, IOException {
        // Any other template field writes nothing.
        if("{{__VIDEOS__}}".equals(templateField)){
            addTripVideos(trip, writer);
        }
    }
	

    @Override
    protected boolean hasVideoCoordinates(int tripId) {
        MediaDao mediaDao = PersistenceClient.getDaoFactory().getMediaDao();
        WaypointDao waypointDao = PersistenceClient.getDaoFactory().getWaypointDao();
        Cursor mediaItemsCursor = null;
        try {
            // The cursor is opened before the waypoint check so the finally block releases it on
            // every return path.
            mediaItemsCursor = mediaDao.getTripMediaItems(tripId);
            // A trip with any located waypoint returns false here, even when it has videos.
            if(waypointDao.getFirstWaypointHavingLocationInformation(tripId) != null){
                return false;
            }
            else if(mediaItemsCursor.getCount() == 1 && mediaDao.getFirstMediaItemHavingLocationInformation(tripId) != null && mediaDao.getFirstMediaItemHavingLocationInformation(tripId).isVideo()){
                return true;
            }
            return false;
        } finally {
            CleanupUtils.cleanupCursor(mediaItemsCursor);
        }
    }

}
