/*
 * Chooses which pictures of a trip are exported, based on the photo-selection setting: either all
 * of the trip's pictures or only its default waypoint pictures, fetched through the media DAO. The
 * cursor and the count branch on the same setting.
 */
package com.fenlatro.mobile.tripjournal.exporter;

import android.content.Context;
import android.database.Cursor;

import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.settings.mapper.PhotoExportSettingsMapper;

public class ExportFilter {


    public Cursor getPictureCursorFromSettings(final Context context, final int tripId) {
        PhotoExportSettingsMapper settingsInstance =
                new PhotoExportSettingsMapper(context);

        // A true value selects all pictures. A null Boolean would throw a NullPointerException
        // when unboxed in the if.
        Boolean allPhotoOption = settingsInstance.getPhotoSelection();
        if (allPhotoOption)
            return PersistenceClient.getDaoFactory().getMediaDao().getAllPicturesWithData(tripId);
        else
            return PersistenceClient.getDaoFactory().getMediaDao().getDefaultWaypointPicturesWithData(tripId);
    }

    /**
     * Takes an existing settings mapper rather than a Context, so the caller can reuse the one it
     * already built.
     */
    public int getTotalNumberOfPicture(final PhotoExportSettingsMapper settingsInstance, final int tripId) {

        Boolean allPhotoOption = settingsInstance.getPhotoSelection();
        if (allPhotoOption)
            return PersistenceClient.getDaoFactory().getMediaDao().getTotalNumberOfPictures(tripId);
        else
            return PersistenceClient.getDaoFactory().getMediaDao().getDefaultWaypointTotalNumberOfPictures(tripId);
    }

    /**
     * Ignores both ids and accepts every picture.
     */
    public boolean exportPhoto(final int pictureId, final int tripId) {
        return true;
    }
}
