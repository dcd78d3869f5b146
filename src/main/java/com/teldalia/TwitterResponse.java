/*
 * Common contract for API results: each exposes the rate limit status it came with.
 */
package com.teldalia;

import java.io.Serializable;

public interface TwitterResponse extends Serializable {
    RateLimitStatus getRateLimitStatus();
}
