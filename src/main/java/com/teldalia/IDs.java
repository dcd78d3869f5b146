/*
 * Response holding an int array of ids, with paging cursors and a rate limit status.
 */
package com.teldalia;

import java.io.Serializable;

public interface IDs extends TwitterResponse, CursorSupport, Serializable {
    public int[] getIDs();

    public boolean hasPrevious();
    public long getPreviousCursor();
    public boolean hasNext();
    public long getNextCursor();
}
