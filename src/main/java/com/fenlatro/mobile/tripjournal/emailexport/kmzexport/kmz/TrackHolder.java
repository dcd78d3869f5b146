package com.fenlatro.mobile.tripjournal.emailexport.kmzexport.kmz;

import com.fenlatro.mobile.tripjournal.model.Track;

import java.util.List;

/**
 * Holds the tracks written as one line string.
 */
public class TrackHolder {

    private List<Track> tracks;

    public TrackHolder(List<Track> tracks) {
        // Keeps the caller's list itself. RoutePlacemarkFiller clears that list right after
        // filling, so the holder must be used before then.
        this.tracks = tracks;
    }

    public List<Track> getTracks() {
        return tracks;
    }
}
