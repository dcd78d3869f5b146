// Stand-in for the Twitter client library's (Twitter4J, renamed) User: the signed-in account that
// verifyCredentials answers with.
package com.teldalia;

/**
 * A Twitter user; the app reads none of its fields.
 */
public class User implements TwitterResponse {

    private static final long serialVersionUID = 1L;

    /**
     * The stand-in's answers carry no rate limit status.
     */
    public RateLimitStatus getRateLimitStatus() {
        return null;
    }
}
