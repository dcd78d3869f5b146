/*
 * Fills the trip length template with the straight-line distance from the trip's first waypoint to
 * the given last track point, formatted by MeasurementsUtil, or "N/A" when that distance cannot be
 * computed.
 */
package com.fenlatro.mobile.tripjournal.emailexport.kmzexport.kmz;

import android.content.Context;

import com.fenlatro.mobile.tripjournal.common.MeasurementsUtil;
import com.fenlatro.mobile.tripjournal.exporter.TemplateFiller;
import com.fenlatro.mobile.tripjournal.model.Track;
import com.fenlatro.mobile.tripjournal.model.Waypoint;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Fills the trip length holder.
 */
public class TripLengthFiller extends TemplateFiller<Track> {

    private static final String LENGTH_HOLDER = "{{__LENGTH__}}";

    public TripLengthFiller(Context context) {
        super(context);
    }

    @Override
    protected String[] getPlaceHolderNames() {
        return new String[]{LENGTH_HOLDER};
    }

    @Override
    protected String getTemplateName() {
        return "kml/TripLengthTemplate.xml";
    }

    @Override
    public Map<String, String> getValues(Track lastTrack) throws ExportException {
        Map<String, String> result = new HashMap<>();

        Waypoint firstWaypoint = PersistenceClient.getDaoFactory().getWaypointDao().getFirstWaypointForTrip(lastTrack.getTripId());
        boolean validLength = false;
        // The distance is computed only when both points have a location and their creation times
        // differ; a first waypoint and last track with the same timestamp yield "N/A".
        if (firstWaypoint.getLocation() != null && lastTrack.getLocation() != null && lastTrack.getCreated().getTime() != firstWaypoint.getCreated().getTime()) {
            float distance = firstWaypoint.getLocation().toLocation().distanceTo(lastTrack.getLocation().toLocation());
            String[] distanceString = MeasurementsUtil.getDistanceString(distance, context);
            // Joins the first two elements of the formatted distance with a single space.
            result.put(LENGTH_HOLDER, distanceString[0] + " " + distanceString[1]);
            validLength = true;
        }

        if (! validLength) {
            result.put(LENGTH_HOLDER, "N/A");

        }

        return result;
    }
}
