/*
 * Checks, on Robolectric's shadow location manager, how a one-off current-location request picks
 * its provider. With GPS off and network on, a network fix answers the request. With GPS on, a
 * network fix alone does not, so the 10-second timeout reports the location unavailable. One
 * shared callback writes every answer into one list, and the assertions read that list in arrival
 * order after both requests.
 */
package com.fenlatro.mobile.tripjournal.gps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackRouteServiceTest {

	/**
	 * Filled by the callback below, one entry per answer: the fix's provider name or the word
	 * unavailable.
	 */
	private final List<Object> answers = new ArrayList<Object>();

	private final TrackRouteService.LocationCallback callback = new TrackRouteService.LocationCallback() {
		public void onDataReceived(Location location) {
			answers.add(location.getProvider());
		}

		public void onDataUnavailable() {
			answers.add("unavailable");
		}
	};

	@Test
	public void currentLocationComesFromGpsThenNetworkOrTimesOut() {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		TrackRouteService service = TrackRouteClient.getTrackRouteService();

		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		service.getCurrentLocation(callback, 10000L);
		shadowOf(manager).simulateLocation(new Location(LocationManager.NETWORK_PROVIDER));
		// Eleven seconds outlasts the 10000 ms timeout, so the first request's timer has run out
		// before GPS is switched on.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));

		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		service.getCurrentLocation(callback, 10000L);
		// GPS is asked first, so a network fix does not answer
		shadowOf(manager).simulateLocation(new Location(LocationManager.NETWORK_PROVIDER));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		// Two entries and not three: the first request, already answered by its network fix, adds
		// nothing when its timeout passes.
		assertEquals(2, answers.size());
		assertEquals(LocationManager.NETWORK_PROVIDER, answers.get(0));
		assertEquals("unavailable", answers.get(1));
	}
}
