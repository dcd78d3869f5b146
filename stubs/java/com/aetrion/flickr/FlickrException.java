// Stand-in for flickrapi's FlickrException: an error reply of the Flickr service (see REST).
package com.aetrion.flickr;

/**
 * An error reported by Flickr, with its code.
 */
public class FlickrException extends Exception {

    private final String errorCode;

    public FlickrException(String errorCode, String errorMessage) {
        super(errorCode + ": " + errorMessage);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
