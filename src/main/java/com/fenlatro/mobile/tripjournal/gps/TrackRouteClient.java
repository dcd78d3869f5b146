package com.fenlatro.mobile.tripjournal.gps;

import android.content.Context;

/**
 * Holds the application's track route service.
 */
public class TrackRouteClient {

	private static TrackRouteService trackRouteService;

	/**
	 * Creates the track route service.
	 */
	public static synchronized void startService(Context context) {
		trackRouteService = new TrackRouteService(context.getApplicationContext());
	}

	/**
	 * The track route service; null before startService.
	 */
	public static TrackRouteService getTrackRouteService() {
		return trackRouteService;
	}

	/**
	 * Stops the tracking of the service.
	 */
	public static synchronized void stopService(Context context) {
		if (trackRouteService != null) {
			trackRouteService.stopTracking();
		}
	}
}
