// Stand-in for the Twitter client library's (Twitter4J, renamed) TwitterException: a failed call,
// whose message is shown to the user.
package com.teldalia;

/**
 * A call to the Twitter service failed; the message says why.
 */
public class TwitterException extends Exception {

    private static final long serialVersionUID = 1L;

    public TwitterException(String message) {
        super(message);
    }

    public TwitterException(Exception cause) {
        super(cause.getMessage(), cause);
    }
}
