// Stand-in for flickrapi's REST transport and the Flickr service behind it. Instead of
// www.flickr.com it reaches a Flickr service kept in memory for the process: frobs, tokens, the
// user, photos and videos, photosets. Sign-in is plain: a token is granted for any frob the
// service issued. The interfaces (auth, photosets, uploader, geo, prefs) act on this state.
package com.aetrion.flickr;

import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

/**
 * The transport to the Flickr service.
 */
public class REST {

    /** Photo id to its attributes (owner, title, description, content_type, is_public, ...). */
    private static final Map<String, Map<String, String>> photos = new HashMap<String, Map<String, String>>();
    private static long lastId = 5000000;

    public REST() throws ParserConfigurationException {
    }

    /**
     * @return a new id for a Flickr object
     */
    public static synchronized String newId() {
        return String.valueOf(++lastId);
    }

    /**
     * Stores a photo or video under a new id.
     *
     * @return the id
     */
    public static synchronized String addPhoto(Map<String, String> attributes) {
        String id = newId();
        attributes.put("id", id);
        photos.put(id, attributes);
        return id;
    }

    /**
     * @return the attributes of a stored photo or video, which callers may change
     * @throws FlickrException "1: Photo not found", or "99: Insufficient permissions" when the
     *             signed-in user (RequestContext) does not own it
     */
    public static synchronized Map<String, String> getPhoto(String photoId) throws FlickrException {
        Map<String, String> photo = photos.get(photoId);
        if (photo == null) {
            throw new FlickrException("1", "Photo not found");
        }
        if (!photo.get("owner").equals(RequestContext.getRequestContext().getUserId())) {
            throw new FlickrException("99", "Insufficient permissions");
        }
        return photo;
    }
}
