// Stand-in for flickrapi's Flickr: the entry to the Flickr service's interfaces (see REST). It keeps
// one Uploader, so that endConnection reaches the upload under way.
package com.aetrion.flickr;

import com.aetrion.flickr.auth.Auth;
import com.aetrion.flickr.auth.AuthInterface;
import com.aetrion.flickr.photos.geo.GeoInterface;
import com.aetrion.flickr.photosets.PhotosetsInterface;
import com.aetrion.flickr.uploader.Uploader;

/**
 * A Flickr client for an application's API key and secret.
 */
public class Flickr {

    private final String apiKey;
    private final String sharedSecret;
    private final REST transport;
    private final Uploader uploader = new Uploader();
    private Auth auth;

    public Flickr(String apiKey, String sharedSecret, REST transport) {
        this.apiKey = apiKey;
        this.sharedSecret = sharedSecret;
        this.transport = transport;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getSharedSecret() {
        return sharedSecret;
    }

    public REST getTransport() {
        return transport;
    }

    public Auth getAuth() {
        return auth;
    }

    public void setAuth(Auth auth) {
        this.auth = auth;
    }

    public AuthInterface getAuthInterface() {
        return new AuthInterface(apiKey);
    }

    public PhotosetsInterface getPhotosetsInterface() {
        return new PhotosetsInterface();
    }

    public GeoInterface getGeoInterface() {
        return new GeoInterface();
    }

    public Uploader getUploader() {
        return uploader;
    }
}
