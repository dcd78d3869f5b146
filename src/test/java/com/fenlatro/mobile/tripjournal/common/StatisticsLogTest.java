/*
 * Checks that StatisticsLog forwards events to FlurryAgent only once the log.statistics property
 * is true, and that a screen view is sent as its name prefixed with View.
 */
package com.fenlatro.mobile.tripjournal.common;

import static org.junit.Assert.assertEquals;

import com.flurry.android.FlurryAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StatisticsLogTest {

	@Test
	public void eventsReachAnalyticsOnlyWhenLogStatisticsIsTrue() {
		// Counting from the events already recorded keeps the checks independent of earlier ones.
		int before = FlurryAgent.getEvents().size();
		StatisticsLog.logEvent("TripCreated");
		StatisticsLog.logScreenView("UserGuide");
		assertEquals(before, FlurryAgent.getEvents().size());

		PropertiesUtil.setProperty("log.statistics", "true");
		StatisticsLog.logEvent("TripCreated");
		StatisticsLog.logScreenView("UserGuide");
		assertEquals(Arrays.asList("TripCreated", "ViewUserGuide"), FlurryAgent.getEvents().subList(before, before + 2));
	}
}
