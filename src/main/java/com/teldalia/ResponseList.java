/*
 * ArrayList of responses that also carries the rate limit status read from the HTTP response
 * headers when it is built.
 */
package com.teldalia;

import com.teldalia.http.Response;

import java.util.ArrayList;

public class ResponseList<T extends TwitterResponse> extends ArrayList<T>
        implements TwitterResponse {
    private static final long serialVersionUID = 5646617841989265312L;

    /*package*/ResponseList(int size, Response res) {
        // The size is a starting capacity, so the list begins empty.
        super(size);
        rateLimitStatus = RateLimitStatusJSONImpl.createFromResponseHeader(res);
    }

    /**
     * The null initializer runs before the constructor body, so the header value set there stands.
     * Because the field is transient, it is null again after deserialization.
     */
    private transient RateLimitStatus rateLimitStatus = null;

    public RateLimitStatus getRateLimitStatus() {
        return rateLimitStatus;
    }
}
