package com.fenlatro.mobile.tripjournal.persistence.sql;

/**
 * Content provider for route points (table TrackRoute) and the complete track: route points,
 * waypoints and media of no waypoint (view TrackRoute_VIEW).
 */
public class TrackRouteContentProvider extends TableContentProvider {

    public TrackRouteContentProvider() {
        super(TrackRouteMetadata.CONTENT_URI, TRACK_ROUTE_TABLE, TrackRouteMetadata.CONTENT_TYPE,
                TrackRouteMetadata.CONTENT_ITEM_TYPE, TrackRouteMetadata.DEFAULT_SORT_ORDER);
        addCountUri(TrackRouteMetadata.TRACK_COUNT_URI);
        addViewUri(TrackRouteMetadata.COMPLETE_TRACK_URI, COMPLETE_TRACK_ROUTE_TABLE);
    }
}
