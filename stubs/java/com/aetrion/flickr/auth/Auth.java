// Stand-in for flickrapi's auth.Auth: a token and the user it was granted to (see REST).
package com.aetrion.flickr.auth;

import com.aetrion.flickr.people.User;

/**
 * A sign-in.
 */
public class Auth {

    private final String token;
    private final User user;

    Auth(String token, User user) {
        this.token = token;
        this.user = user;
    }

    public String getToken() {
        return token;
    }

    public User getUser() {
        return user;
    }
}
