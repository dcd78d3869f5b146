/*
 * Uploads photos and videos to Flickr and groups them into one photoset per client instance.
 * createAlbum may bind the client to an existing set carrying the trip's name. Otherwise the first
 * upload creates the set with that file as its primary item, and later uploads are added to it,
 * because albumId stays in the instance. Both upload methods title the item from trip name, media
 * name and id, and set geo data where allowed. They normally return the set's page address built
 * from FLICKR_URL.
 */
package com.fenlatro.mobile.tripjournal.flickr;

import android.content.Context;

import com.aetrion.flickr.Flickr;
import com.aetrion.flickr.FlickrException;
import com.aetrion.flickr.photos.GeoData;
import com.aetrion.flickr.photos.geo.GeoPermissions;
import com.aetrion.flickr.photosets.Photoset;
import com.aetrion.flickr.photosets.Photosets;
import com.aetrion.flickr.photosets.PhotosetsInterface;
import com.aetrion.flickr.prefs.PrefsInterface;
import com.aetrion.flickr.uploader.UploadMetaData;
import com.fenlatro.mobile.tripjournal.albumexporter.ExportException;
import com.fenlatro.mobile.tripjournal.albumexporter.PhotoUploadClient;
import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.exporter.ExportType;
import com.fenlatro.mobile.tripjournal.exporter.PictureContainer;
import com.fenlatro.mobile.tripjournal.model.LocationData;
import com.fenlatro.mobile.tripjournal.model.MediaExport;
import com.fenlatro.mobile.tripjournal.model.Picture;
import com.fenlatro.mobile.tripjournal.model.Trip;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.videoexporter.VideoUploadClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.SocketException;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Iterator;

import org.xml.sax.SAXException;

public class FlickrClient implements PhotoUploadClient, VideoUploadClient {
    /**
     * MessageFormat pattern in which {0} takes the Flickr user id and {1} the photoset id.
     */
    public static final String FLICKR_URL = "http://www.flickr.com/photos/{0}/sets/{1}/";
    private static String TAG = "FlickrUploadClient";
    private static final String IMAGE_CONTENT_TYPE = "image/jpeg";
    private static final String IMAGE_DEFAULT_NAME = "image.jpg";
    private static final String VIDEO_CONTENT_TYPE = "video/3gp";
    private static final String VIDEO_DEFAULT_NAME = "video.3gp";
    private static final String SEPARATOR = "_";
    private Flickr flickr;

    /**
     * Null until createAlbum finds a matching set or the first upload creates one; both upload
     * methods use it to choose between creating a set and adding to one.
     */
    private String albumId = null;
    private String targetUserId;

    public FlickrClient(Flickr flickr) {
        this.flickr = flickr;
        // The given flickr must already carry an authenticated user.
        targetUserId = flickr.getAuth().getUser().getId();
    }

    public String getTargetUserId() {
        return targetUserId;
    }

    @Override
    public String createAlbum(String tripName, long timeStamp, boolean exportPublic) throws Exception {
        String albumName = tripName;
        PhotosetsInterface photoSets = flickr.getPhotosetsInterface();
        // Example: tripName "Rome" with a set titled "Rome" on the account sets albumId to that
        // set's id and returns the id. With no match, "Rome" is returned and albumId keeps its
        // earlier value.
        Photosets photosets = photoSets.getList(targetUserId);
        if (photosets != null) {
            Collection photosetCollection = photosets.getPhotosets();
            for (Iterator iterator = photosetCollection.iterator(); iterator.hasNext(); ) {
                Photoset pSet = (Photoset) iterator.next();
                if (albumName.equals(pSet.getTitle())) {
                    albumId = pSet.getId();
                    albumName = albumId;
                    break;
                }
            }
        }
        return albumName;
    }

    @Override
    public String uploadPhoto(Context context, PictureContainer container,
                              String albumName, String albumLink, boolean isPublic) throws Exception {
        String flickrAlbumUrl = "";
        try {
            Picture pic = container.getPicture();
            UploadMetaData uMetadata = new UploadMetaData();
            Trip trip = PersistenceClient.getDaoFactory().getTripDao()
                    .getTrip(container.getPicture().getTripId());
            // For trip "Rome", picture "IMG1" and id 7 the title becomes "Rome_IMG1_7".
            String pictureName = trip.getName() + SEPARATOR + pic.getName() + SEPARATOR + String.valueOf(pic.getId());
            uMetadata.setTitle(pictureName);

            uMetadata.setDescription(pic.getComment());

            LoggingUtil.d(TAG, "Start upload for: " + pictureName);
            String id = flickr.getUploader().upload(container.getPictureInputStream(), uMetadata, IMAGE_CONTENT_TYPE,
                    IMAGE_DEFAULT_NAME);

            setPhotoGeoPerms(pic, id);
            PhotosetsInterface photoSets = flickr.getPhotosetsInterface();
            // Reached only while no set is bound, so the set is titled with albumName and the
            // photo just uploaded becomes its primary photo.
            if (this.albumId == null) {
                Photoset pset = photoSets.create(albumName, "Photos uploaded by Trip Journal", id);
                photoSets.setPerms(id, isPublic);
                photoSets.setSafetyLevel(id, isPublic);

                this.albumId = pset.getId();
                // Once the set exists, the trip's Flickr export record, if there is one, is
                // updated with the set's page address.
                MediaExport me = PersistenceClient.getDaoFactory().getMediaExportDao().getMediaExport(trip.getId(), ExportType.FLICKR, "TRIP");
                if (me != null) {
                    PersistenceClient.getDaoFactory().getMediaExportDao().setNewAlbumId(me, MessageFormat.format(FLICKR_URL, targetUserId, this.albumId));
                }
            } else {
                LoggingUtil.d(TAG, "Add photo to album: " + this.albumId);
                photoSets.addPhoto(this.albumId, id);
                photoSets.setPerms(id, isPublic);
                photoSets.setSafetyLevel(id, isPublic);
            }
            flickrAlbumUrl = MessageFormat.format(FLICKR_URL, targetUserId, this.albumId);

        } catch (FlickrException e) {
            // Only a FlickrException whose message contains "6" is rethrown, as an upload-limit
            // ExportException; for any other one the method returns the empty URL set above.
            if (e.getMessage().contains("6")) {
                LoggingUtil.e(TAG, "Your photo upload limit has been exceeded.", e);
                throw new ExportException("Your photo upload limit has been exceeded.");
            }
        }

        return flickrAlbumUrl;
    }

    @Override
    public String uploadVideo(Context context, Picture video, boolean isPublic,
                              String videoPath, String name) throws Exception {


        UploadMetaData uMetadata = new UploadMetaData();
        Trip trip = PersistenceClient.getDaoFactory().getTripDao().getTrip(video.getTripId());

        String pictureName = trip.getName() + SEPARATOR
                + video.getName() + SEPARATOR + String.valueOf(video.getId());

        uMetadata.setTitle(pictureName);
        uMetadata.setDescription(video.getComment());

        uMetadata.setContentType("1");
        // Unlike photos, visibility is also set in the upload metadata.
        uMetadata.setPublicFlag(isPublic);

        LoggingUtil.d(TAG, "Start upload for: " + pictureName);

        File file = videoPath != null ? new File(videoPath) : null;

        FileInputStream fis = new FileInputStream(file);
        // The upload is outside the try block below, so its errors reach the caller. Only a
        // SocketException in the later album steps is logged and swallowed.
        String id;
        try {
            id = flickr.getUploader().upload(fis, uMetadata, VIDEO_CONTENT_TYPE,
                    VIDEO_DEFAULT_NAME);
        } finally {
            fis.close();
        }
        // A SocketException in the geo or set steps is only logged, and the URL is still built
        // from whatever albumId holds.
        try {
            setPhotoGeoPerms(video, id);
            PhotosetsInterface photoSets = flickr.getPhotosetsInterface();
            if (albumId == null) {
                // Video sets are titled with the name argument, not with createAlbum's result.
                Photoset pset = photoSets.create(name, "Videos uploaded by Trip Journal", id);
                photoSets.setPerms(id, isPublic);
                photoSets.setSafetyLevel(id, isPublic);

                albumId = pset.getId();
            } else {
                LoggingUtil.d(TAG, "Add video to album: " + albumId);
                photoSets.addPhoto(albumId, id);
                photoSets.setPerms(id, isPublic);
                photoSets.setSafetyLevel(id, isPublic);
            }
        } catch (SocketException e) {
            LoggingUtil.e(TAG, "Socket exception", e);
        }

        return MessageFormat.format(FLICKR_URL, targetUserId, this.albumId);
    }

    private void setPhotoGeoPerms(Picture picture, String id) throws IOException, SAXException, FlickrException { // set geo permissions if anybody can edit it and photo have LocationData
        // Reads the account's geo permission preference using this client's own key, secret and
        // transport.
        PrefsInterface pi = new PrefsInterface(flickr.getApiKey(), flickr.getSharedSecret(), flickr.getTransport());
        // Nothing is set when that preference is 0 or the item has no location.
        if (pi.getGeoPerms() != 0 && picture.getLocation() != null) {
            LocationData ld = picture.getLocation();
            flickr.getGeoInterface().setLocation(id, new GeoData(String.valueOf(ld.getLongitude()), String.valueOf(ld.getLatitude()), "0"));
            // After the location is set, its geo permissions are made public.
            GeoPermissions permissions = new GeoPermissions();
            permissions.setPublic(true);
            flickr.getGeoInterface().setPerms(id, permissions);
        }
    }

    public void cancelVideoUpload() {
        LoggingUtil.d(TAG, "Canceling Flickr video upload...");
        // Ends the uploader's connection to stop a running upload; albumId and other state are
        // left unchanged.
        flickr.getUploader().endConnection();
    }
}
