package com.fenlatro.mobile.tripjournal.persistence;

import com.fenlatro.mobile.tripjournal.model.Track;
import com.fenlatro.mobile.tripjournal.model.TripStatistics;

/**
 * Trip statistics data access.
 */
public interface StatisticsDao {

	/**
	 * The trip's statistics; never null.
	 */
	public abstract TripStatistics getTripStatistics(int tripId);

	/**
	 * Adds a route point that is about to be saved to its trip's statistics.
	 */
	public abstract void updateTrackStatistics(Track track);

	/**
	 * Inserts the statistics if they have no id yet, else updates them.
	 */
	public abstract TripStatistics saveTripStatistics(TripStatistics stats);
}
