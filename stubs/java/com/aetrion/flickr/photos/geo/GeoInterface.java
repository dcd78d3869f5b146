// Stand-in for flickrapi's photos.geo.GeoInterface: sets the location of a photo of the in-memory
// Flickr service (see REST).
package com.aetrion.flickr.photos.geo;

import com.aetrion.flickr.FlickrException;
import com.aetrion.flickr.REST;
import com.aetrion.flickr.photos.GeoData;

import java.io.IOException;
import java.util.Map;

import org.xml.sax.SAXException;

/**
 * The flickr.photos.geo methods.
 */
public class GeoInterface {

    /**
     * flickr.photos.geo.setLocation.
     */
    public void setLocation(String photoId, GeoData location) throws IOException, SAXException, FlickrException {
        synchronized (REST.class) {
            Map<String, String> photo = REST.getPhoto(photoId);
            photo.put("longitude", location.getLongitude());
            photo.put("latitude", location.getLatitude());
        }
    }

    /**
     * flickr.photos.geo.setPerms.
     */
    public void setPerms(String photoId, GeoPermissions permissions) throws IOException, SAXException, FlickrException {
        REST.getPhoto(photoId).put("geo_is_public", permissions.isPublic ? "1" : "0");
    }
}
