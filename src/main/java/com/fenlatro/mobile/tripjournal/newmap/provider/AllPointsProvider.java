package com.fenlatro.mobile.tripjournal.newmap.provider;

import com.fenlatro.mobile.tripjournal.model.Track;

import java.util.Collection;

/**
 * Source of the points a map screen shows: waypoints and media of a trip.
 */
public interface AllPointsProvider {

    /**
     * The trip's points that pass the map's filter.
     */
    Collection<? extends Track> getFilteredPoints(int tripId, boolean refresh);
}
