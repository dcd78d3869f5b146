// Stand-in for flickrapi's auth.Permission: the access level asked for at sign-in (see REST).
package com.aetrion.flickr.auth;

/**
 * An access level.
 */
public enum Permission {
    WRITE;
}
