/*
 * ResponseList that also answers cursor paging queries. The constructor does not read the JSON and
 * sets both cursors to 0, so as written hasPrevious and hasNext both return false.
 */
package com.teldalia;

import com.teldalia.http.Response;
import com.teldalia.org.json.JSONObject;

public class PagableResponseList<T extends TwitterResponse>
        extends ResponseList<T> implements CursorSupport {

    private static final long serialVersionUID = 1531950333538983361L;

    /*package*/PagableResponseList(
            int size, JSONObject json, Response res) {
        // The superclass reads the rate limit status from the response headers, and size is only
        // the starting capacity.
        super(size, res);
        previousCursor = 0;
        nextCursor = 0;
    }

    private final long previousCursor;
    private final long nextCursor;

    public boolean hasPrevious() {
        return 0 != previousCursor;
    }

    public long getPreviousCursor() {
        return previousCursor;
    }

    public boolean hasNext() {
        return 0 != nextCursor;
    }

    public long getNextCursor() {
        return nextCursor;
    }
}
