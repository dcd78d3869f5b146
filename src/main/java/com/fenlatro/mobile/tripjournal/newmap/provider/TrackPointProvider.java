package com.fenlatro.mobile.tripjournal.newmap.provider;

import com.fenlatro.mobile.tripjournal.model.Track;

import java.util.List;

/**
 * Source of a trip's route points for the map screens.
 */
public interface TrackPointProvider {

    /**
     * The trip's route points stored for the zoom level, in a list that may be changed.
     */
    List<Track> getAllHavingZoomLevel(int tripId, int zoomLevel);
}
