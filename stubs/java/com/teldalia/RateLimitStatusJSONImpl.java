// Stand-in for the Twitter client library's (Twitter4J, renamed) RateLimitStatusJSONImpl: reads
// the rate limit status from a response's headers.
package com.teldalia;

import com.teldalia.http.Response;

/**
 * Rate limit status read from the X-RateLimit headers of a response.
 */
final class RateLimitStatusJSONImpl {

    private RateLimitStatusJSONImpl() {
    }

    /**
     * Returns null: the stand-in's responses carry no X-RateLimit headers.
     */
    static RateLimitStatus createFromResponseHeader(Response res) {
        return null;
    }
}
