package com.teldalia;

import java.io.Serializable;
import java.util.Date;

/**
 * A data interface representing rate limit status of the authenticating user
 */
public interface RateLimitStatus extends Serializable {
    /**
     * Remaining hits against the hourly limit, and when it resets.
     */
    public int getRemainingHits();
    public int getHourlyLimit();
    public int getResetTimeInSeconds();
    public Date getResetTime();
}
