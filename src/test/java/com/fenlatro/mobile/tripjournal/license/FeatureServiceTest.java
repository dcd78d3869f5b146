/*
 * Checks the trip allowance behind FeatureService. One trip is allowed from the start, and a -1
 * update to the stored count leaves no trip allowed. A count written straight into the preferences
 * as plain text is not taken, and the count then reads as one.
 */
package com.fenlatro.mobile.tripjournal.license;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fenlatro.mobile.tripjournal.inappbilling.FeaturesDataStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FeatureServiceTest {

	@Test
	public void oneTripIsAllowedByDefaultAndNoneAtZero() {
		Context context = RuntimeEnvironment.getApplication();
		assertTrue(FeatureService.getInstance().isTripAllowed());

		new FeaturesDataStorage(context).updateAvailableTripsCount(-1);
		assertFalse(FeatureService.getInstance().isTripAllowed());

		// a count written in plain text is not taken
		context.getSharedPreferences("AVAILABLE_TRIPS_PREFERENCES_NAME", Context.MODE_PRIVATE).edit()
				.putString("NO_AVAILABLE_TRIPS", "100").commit();
		assertTrue(new FeaturesDataStorage(context).getAvailableTripsCount() == 1);
	}
}
