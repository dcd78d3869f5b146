// Stand-in for the Facebook SDK's FacebookError: an error reply of the Graph API.
package com.facebook.android;

/**
 * An error reported by Facebook.
 */
public class FacebookError extends Exception {
    public FacebookError(String message) {
        super(message);
    }
}
