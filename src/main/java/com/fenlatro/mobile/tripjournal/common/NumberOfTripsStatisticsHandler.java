package com.fenlatro.mobile.tripjournal.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports the number of trips to the statistics whenever it has changed since the last report.
 */
public class NumberOfTripsStatisticsHandler {

	private static final String PREFERENCES_NAME = "NumberOfTripsStatistics";
	private static final String REPORTED_TRIP_COUNT = "ReportedTripCount";
	private static final String EVENT_NAME = "NumberOfTrips";

	private final Context context;

	public NumberOfTripsStatisticsHandler(Context context) {
		this.context = context;
	}

	/**
	 * Logs the trip count once for each new value.
	 */
	public void handleNumberOfTrips() {
		int tripCount = PersistenceClient.getDaoFactory().getTripDao().getTripCount();
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences.getInt(REPORTED_TRIP_COUNT, -1) != tripCount) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("count", String.valueOf(tripCount));
			StatisticsLog.logEventWithParams(EVENT_NAME, params);
			preferences.edit().putInt(REPORTED_TRIP_COUNT, tripCount).commit();
		}
	}
}
