package com.fenlatro.mobile.tripjournal.gps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.fenlatro.mobile.tripjournal.common.LoggingUtil;

/**
 * Gets the phone's location from the LocationManager: GPS when enabled, else the network.
 */
public class TrackRouteService {

	private static final String TAG = "TrackRouteService";

	/**
	 * Receives the answer of getCurrentLocation.
	 */
	public interface LocationCallback {
		/**
		 * Called with the location found.
		 */
		void onDataReceived(Location location);

		/**
		 * Called when no location was found within the timeout.
		 */
		void onDataUnavailable();
	}

	private final Context context;
	private boolean recording;

	public TrackRouteService(Context context) {
		this.context = context;
	}

	/**
	 * True while the route is being recorded.
	 */
	public boolean isRecording() {
		return recording;
	}

	/**
	 * Stops recording the route.
	 */
	public void stopTracking() {
		recording = false;
	}

	/**
	 * Asks for one location fix and calls back once: with the location, or with onDataUnavailable
	 * when no provider is enabled or no fix comes within the timeout.
	 */
	public void getCurrentLocation(final LocationCallback callback, long timeout) {
		final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		String provider = null;
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			provider = LocationManager.GPS_PROVIDER;
		} else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			provider = LocationManager.NETWORK_PROVIDER;
		}
		if (provider == null) {
			LoggingUtil.d(TAG, "No location provider is enabled.");
			callback.onDataUnavailable();
			return;
		}

		final Handler handler = new Handler(Looper.getMainLooper());
		final Runnable[] timeoutTask = new Runnable[1];
		final LocationListener listener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				locationManager.removeUpdates(this);
				handler.removeCallbacks(timeoutTask[0]);
				callback.onDataReceived(location);
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
		timeoutTask[0] = new Runnable() {
			@Override
			public void run() {
				locationManager.removeUpdates(listener);
				callback.onDataUnavailable();
			}
		};
		locationManager.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
		handler.postDelayed(timeoutTask[0], timeout);
	}
}
