// Stand-in for flickrapi's photos.GeoData: a location given to a photo (see REST).
package com.aetrion.flickr.photos;

/**
 * Longitude, latitude and accuracy.
 */
public class GeoData {

    final String longitude;
    final String latitude;
    final String accuracy;

    public GeoData(String longitude, String latitude, String accuracy) {
        this.longitude = longitude;
        this.latitude = latitude;
        this.accuracy = accuracy;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getLatitude() {
        return latitude;
    }
}
