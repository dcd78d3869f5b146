// Stand-in for flickrapi's photos.geo.GeoPermissions: who may see a photo's location (see REST).
package com.aetrion.flickr.photos.geo;

/**
 * Who may see a photo's location.
 */
public class GeoPermissions {

    boolean isPublic;

    public void setPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }
}
