/*
 * Exports a trip's photos to Flickr as one album. prepareExport asks the upload client to find or
 * name an album after the trip and keeps the returned value. Each later uploadPhoto passes that
 * value on as the album name, so prepareExport has to run before any photo upload.
 */
package com.fenlatro.mobile.tripjournal.flickr;

import android.content.Context;

import com.fenlatro.mobile.tripjournal.albumexporter.AlbumExporter;
import com.fenlatro.mobile.tripjournal.exporter.ExportType;
import com.fenlatro.mobile.tripjournal.exporter.PictureContainer;
import com.fenlatro.mobile.tripjournal.model.Trip;
import com.fenlatro.mobile.tripjournal.settings.mapper.PhotoExportSettingsMapper;

public class FlickrAlbumExporter extends AlbumExporter<FlickrClient, FlickrExportContext> {
    /**
     * Holds what createAlbum returned: an existing photoset's id, or the trip name when no set
     * with that title exists.
     */
    private String photoAlbumId;

    public FlickrAlbumExporter(PhotoExportSettingsMapper photoExportSettingsMapper) {
        super(photoExportSettingsMapper, new FlickrAuthenticationManager());

    }

    @Override
    protected void finishExport(Context context, int tripId, FlickrExportContext flickrExportContext) {

    }

    @Override
    protected ExportType getExportType() {
        return ExportType.FLICKR;
    }

    @Override
    protected void prepareExport(Context context, Trip trip, FlickrExportContext exportContext) throws Exception {
        photoAlbumId = uploadClient.createAlbum(trip.getName(), System.currentTimeMillis(), exportContext.isPublic());
    }

    @Override
    protected String uploadPhoto(Context context, PictureContainer photoContainer, Trip trip, boolean isPublic) throws Exception {
        return uploadClient.uploadPhoto(context, photoContainer, photoAlbumId, null, isPublic);
    }
}
