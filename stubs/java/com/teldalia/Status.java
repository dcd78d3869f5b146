// Stand-in for the Twitter client library's (Twitter4J, renamed) Status: one tweet.
package com.teldalia;

/**
 * A tweet.
 */
public class Status implements TwitterResponse {

    private static final long serialVersionUID = 1L;

    private final String text;

    Status(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    /**
     * The stand-in's answers carry no rate limit status.
     */
    public RateLimitStatus getRateLimitStatus() {
        return null;
    }
}
