/*
 * Serves the trip statistics table through TableContentProvider with only its table and single-row
 * URIs, and no count or view URI.
 */
package com.fenlatro.mobile.tripjournal.persistence.sql;

/**
 * Content provider for trip statistics (table TripStatistics).
 */
public class TripStatisticsContentProvider extends TableContentProvider {

    public TripStatisticsContentProvider() {
        super(TripStatisticsMetadata.CONTENT_URI, STATISTICS_TABLE, TripStatisticsMetadata.CONTENT_TYPE,
                TripStatisticsMetadata.CONTENT_ITEM_TYPE, TripStatisticsMetadata.DEFAULT_SORT_ORDER);
    }
}
