/*
 * Starts the application under Robolectric and checks, in one test, what its start leaves behind:
 * the thumbnail folder on disk, a billing manager with nothing bought, and the media and route
 * services reachable.
 */
package com.fenlatro.mobile.tripjournal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.fenlatro.mobile.tripjournal.gps.TrackRouteClient;
import com.fenlatro.mobile.tripjournal.inappbilling.FeaturesDataStorage;
import com.fenlatro.mobile.tripjournal.inappbilling.InappBillingManager;
import com.fenlatro.mobile.tripjournal.services.MediaServiceClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class TripJournalApplicationTest {

	@Test
	public void startMakesFoldersChecksBillingWithNothingPaidAndReachesServices() {
		Application application = RuntimeEnvironment.getApplication();
		assertTrue(application instanceof TripJournalApplication);
		assertTrue(new File(TripJournalApplication.PHOTO_THUMBS_FOLDER).isDirectory());

		InappBillingManager billing = TripJournalApplication.getInappBillingManagerInstance();
		assertTrue(billing.isBillingAllowed());
		assertTrue(new FeaturesDataStorage(application).isTransactionsRestored());
		// A purchase request does not mark the item as bought here, so the count of allowed trips
		// stays at 1.
		billing.purchaseItem("item.unlimited");
		assertFalse(billing.isItemPurchased("item.unlimited"));
		assertEquals(1, billing.getNumberOfAllowedTrips());

		host.Host.bindMediaService();
		// The first getService call finds no service, so it returns null and binds again; idling
		// the main looper delivers the connection, so the second call returns the service.
		MediaServiceClient.getService(application);
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(MediaServiceClient.getService(application));
		assertFalse(TrackRouteClient.getTrackRouteService().isRecording());
	}
}
