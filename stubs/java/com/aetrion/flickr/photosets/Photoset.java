// Stand-in for flickrapi's photosets.Photoset: a set of photos of the in-memory Flickr service
// (see REST).
package com.aetrion.flickr.photosets;

import java.util.ArrayList;
import java.util.List;

/**
 * A photoset: its id, owner, title, description and photos (the primary one first).
 */
public class Photoset {

    final String id;
    final String owner;
    final String title;
    final String description;
    final List<String> photoIds = new ArrayList<String>();

    Photoset(String id, String owner, String title, String description) {
        this.id = id;
        this.owner = owner;
        this.title = title;
        this.description = description;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /**
     * @return the ids of the set's photos and videos, in the order they were added
     */
    public List<String> getPhotoIds() {
        return new ArrayList<String>(photoIds);
    }
}
