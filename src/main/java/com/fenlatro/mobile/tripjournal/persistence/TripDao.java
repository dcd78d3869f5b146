package com.fenlatro.mobile.tripjournal.persistence;

import com.fenlatro.mobile.tripjournal.model.Trip;

/**
 * Trip data access.
 */
public interface TripDao {

	public abstract Trip getTrip(int id);

	/**
	 * The open trip, or null if none is open.
	 */
	public abstract Trip getCurrentTrip();

	public abstract int getTripCount();

	public abstract int getArchivedTripCount();

	/**
	 * Inserts a trip whose id is 0 or below, else updates it.
	 */
	public abstract Trip saveTrip(Trip trip);
}
