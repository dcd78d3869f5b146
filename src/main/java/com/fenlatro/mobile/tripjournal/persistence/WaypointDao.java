package com.fenlatro.mobile.tripjournal.persistence;

import android.database.Cursor;

import com.fenlatro.mobile.tripjournal.model.Waypoint;

/**
 * Waypoint data access; the methods that return a Cursor leave closing it to the caller.
 */
public interface WaypointDao {

	/**
	 * The trip's waypoints in the order they were made.
	 */
	public abstract Cursor getWaypoints(int tripId);

	public abstract Waypoint getFirstWaypointHavingLocationInformation(int tripId);

	public abstract Waypoint getWaypoint(int id);

	public abstract Waypoint getFirstWaypointForTrip(int tripId);

	public abstract int getWaypointCount(int tripId);

	public abstract Cursor getWaypointNotes(int waypointId);

	/**
	 * Inserts a waypoint whose id is 0 or below, else updates it.
	 */
	public abstract Waypoint saveWaypoint(Waypoint waypoint);
}
