package com.fenlatro.mobile.tripjournal.trip;

import com.fenlatro.mobile.tripjournal.gps.TrackRouteClient;
import com.fenlatro.mobile.tripjournal.gps.TrackRouteService;
import com.fenlatro.mobile.tripjournal.model.Trip;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;

import java.util.Date;

/**
 * Ends trips.
 */
public class TripManager {

    private static final TripManager instance = new TripManager();

    private TripManager() {
    }

    /**
     * The one trip manager.
     */
    public static TripManager getInstance() {
        return instance;
    }

    /**
     * Ends the trip: it gets today as its end date and is archived, and the route recording stops.
     */
    public void endTrip(Trip trip) {
        trip.setEndDate(new Date());
        trip.setState(Trip.STATE_ARCHIVED);
        PersistenceClient.getDaoFactory().getTripDao().saveTrip(trip);
        TrackRouteService service = TrackRouteClient.getTrackRouteService();
        if (service != null) {
            service.stopTracking();
        }
    }
}
