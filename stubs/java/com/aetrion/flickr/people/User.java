// Stand-in for flickrapi's people.User: a Flickr user (see REST).
package com.aetrion.flickr.people;

/**
 * A Flickr user: its id (NSID) and user name.
 */
public class User {

    private final String id;
    private final String username;

    public User(String id, String username) {
        this.id = id;
        this.username = username;
    }

    public String getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }
}
