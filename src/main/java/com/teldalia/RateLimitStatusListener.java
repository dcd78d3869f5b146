/*
 * Callback that receives a RateLimitStatus each time one is reported.
 */
package com.teldalia;

public interface RateLimitStatusListener {
    void rateLimitStatusUpdated(RateLimitStatus rateLimitStatus);
}
