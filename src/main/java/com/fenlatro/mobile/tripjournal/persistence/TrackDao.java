package com.fenlatro.mobile.tripjournal.persistence;

import android.database.Cursor;
import android.location.Location;

import com.fenlatro.mobile.tripjournal.model.Track;

/**
 * Route point data access; the cursors are left to the caller to close.
 */
public interface TrackDao {

	public abstract Track getFirstTrack(int tripId);

	public abstract int getTrackCount(int tripId);

	/**
	 * Route points, waypoints and media that belong to no waypoint, in time order.
	 */
	public abstract Cursor getCompleteRouteTrack(int tripId);

	public abstract Track getLastTrackRoutePoint(int tripId);

	/**
	 * The lowest map zoom level at which the location stands apart from the trip's other route
	 * points.
	 */
	public abstract int computeLocationZoomLevel(Location location, int tripId);

	public abstract Track saveTrack(Track track);
}
