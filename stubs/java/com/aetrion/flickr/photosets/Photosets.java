// Stand-in for flickrapi's photosets.Photosets: a list of photosets (see REST).
package com.aetrion.flickr.photosets;

import java.util.Collection;

/**
 * The photosets of a user.
 */
public class Photosets {

    private final Collection<Photoset> photosets;

    Photosets(Collection<Photoset> photosets) {
        this.photosets = photosets;
    }

    public Collection<Photoset> getPhotosets() {
        return photosets;
    }
}
