package com.fenlatro.mobile.tripjournal.albumexporter;

import android.content.Context;

import com.fenlatro.mobile.tripjournal.exporter.ItemUploadClient;
import com.fenlatro.mobile.tripjournal.exporter.PictureContainer;

/**
 * Service client that makes albums and uploads photos into them.
 */
public interface PhotoUploadClient extends ItemUploadClient {

    /**
     * Create an album.
     *
     * @param name the name of the album
     * @param timeStamp the time the album is dated, in ms
     * @param isPublic true if the album is visible to everyone
     * @return the album's id or name, as the service's uploadPhoto takes it
     * @throws Exception in case of error at creation
     */
    String createAlbum(String name, long timeStamp, boolean isPublic) throws Exception;

    /**
     * Upload a photo into an album.
     *
     * @param context the application context
     * @param pictureContainer the photo and its bytes
     * @param albumName the album's id or name
     * @param albumLink the album's link, if known
     * @param isPublic true if the photo is visible to everyone
     * @return the information on the upload stored with the export record
     * @throws Exception in case of error at upload
     */
    String uploadPhoto(Context context, PictureContainer pictureContainer, String albumName, String albumLink,
            boolean isPublic) throws Exception;
}
