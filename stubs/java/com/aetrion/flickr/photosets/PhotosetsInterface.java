// Stand-in for flickrapi's photosets.PhotosetsInterface, with the members of the patched library the
// app was built with (setPerms and setSafetyLevel by photo id and public flag): acts on the
// photosets and photos of the in-memory Flickr service (see REST).
package com.aetrion.flickr.photosets;

import com.aetrion.flickr.FlickrException;
import com.aetrion.flickr.REST;
import com.aetrion.flickr.RequestContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.SAXException;

/**
 * The flickr.photosets methods.
 */
public class PhotosetsInterface {

    private static final Map<String, Photoset> photosets = new LinkedHashMap<String, Photoset>();

    /**
     * flickr.photosets.getList.
     */
    public Photosets getList(String userId) throws IOException, SAXException, FlickrException {
        List<Photoset> list = new ArrayList<Photoset>();
        synchronized (REST.class) {
            for (Photoset photoset : photosets.values()) {
                if (photoset.owner.equals(userId)) {
                    list.add(photoset);
                }
            }
        }
        return new Photosets(list);
    }

    /**
     * flickr.photosets.create, with the given photo as its primary photo.
     */
    public Photoset create(String title, String description, String primaryPhotoId)
            throws IOException, SAXException, FlickrException {
        synchronized (REST.class) {
            REST.getPhoto(primaryPhotoId);
            Photoset photoset = new Photoset(REST.newId(), RequestContext.getRequestContext().getUserId(), title,
                    description);
            photoset.photoIds.add(primaryPhotoId);
            photosets.put(photoset.id, photoset);
            return photoset;
        }
    }

    /**
     * flickr.photosets.addPhoto.
     */
    public void addPhoto(String photosetId, String photoId) throws IOException, SAXException, FlickrException {
        synchronized (REST.class) {
            REST.getPhoto(photoId);
            Photoset photoset = photosets.get(photosetId);
            if (photoset == null || !photoset.owner.equals(RequestContext.getRequestContext().getUserId())) {
                throw new FlickrException("1", "Photoset not found");
            }
            if (photoset.photoIds.contains(photoId)) {
                throw new FlickrException("3", "Photo already in set");
            }
            photoset.photoIds.add(photoId);
        }
    }

    /**
     * Makes the photo visible to everyone or to its owner only (flickr.photos.setPerms).
     */
    public void setPerms(String photoId, boolean isPublic) throws IOException, SAXException, FlickrException {
        REST.getPhoto(photoId).put("is_public", isPublic ? "1" : "0");
    }

    /**
     * Sets the photo's safety level to safe, hidden from public searches when not public
     * (flickr.photos.setSafetyLevel).
     */
    public void setSafetyLevel(String photoId, boolean isPublic) throws IOException, SAXException, FlickrException {
        Map<String, String> photo = REST.getPhoto(photoId);
        photo.put("safety_level", "1");
        photo.put("hidden", isPublic ? "0" : "1");
    }
}
