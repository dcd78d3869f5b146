/*
 * Cursor paging contract: whether earlier or later pages exist, and the cursor value for each.
 */
package com.teldalia;

public interface CursorSupport {

    boolean hasPrevious();
    long getPreviousCursor();
    boolean hasNext();
    long getNextCursor();

}
