/*
 * Serves the trip table through TableContentProvider, adding a count URI that returns count(*) of
 * the matching trips.
 */
package com.fenlatro.mobile.tripjournal.persistence.sql;

/**
 * Content provider for trips (table Trip).
 */
public class TripContentProvider extends TableContentProvider {

    public TripContentProvider() {
        super(TripMetadata.CONTENT_URI, TRIP_TABLE, TripMetadata.CONTENT_TYPE,
                TripMetadata.CONTENT_ITEM_TYPE, TripMetadata.DEFAULT_SORT_ORDER);
        addCountUri(TripMetadata.TRIP_COUNT_URI);
    }
}
