// Stand-in for flickrapi's prefs.PrefsInterface: the signed-in user's preferences in the in-memory
// Flickr service (see REST).
package com.aetrion.flickr.prefs;

import com.aetrion.flickr.FlickrException;
import com.aetrion.flickr.REST;
import com.aetrion.flickr.RequestContext;

import java.io.IOException;

import org.xml.sax.SAXException;

/**
 * The flickr.prefs methods.
 */
public class PrefsInterface {

    public PrefsInterface(String apiKey, String sharedSecret, REST transport) {
    }

    /**
     * flickr.prefs.getGeoPerms: who may see the user's photo locations by default; a new user has
     * 1 (anyone).
     */
    public int getGeoPerms() throws IOException, SAXException, FlickrException {
        RequestContext.getRequestContext().getUserId();
        return 1;
    }
}
