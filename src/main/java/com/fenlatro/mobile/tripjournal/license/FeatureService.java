package com.fenlatro.mobile.tripjournal.license;

import com.fenlatro.mobile.tripjournal.TripJournalApplication;
import com.fenlatro.mobile.tripjournal.inappbilling.InappBillingManager;

/**
 * This singleton class will provide the features that are available for the user.
 */
public class FeatureService {

    /**
     * Eagerly created singleton with no state of its own.
     */
    private static final FeatureService INSTANCE = new FeatureService();

    private FeatureService() {
    }

    /**
     * Checks whether a new trip is allowed for the current user configuration.
     *
     * @return true if a new trip is allowed or false otherwise.
     */
    public boolean isTripAllowed() {
        // The manager is looked up on every call rather than held in a field.
        InappBillingManager inappBillingManager = TripJournalApplication.getInappBillingManagerInstance();
        return inappBillingManager.isNewTripAllowed();
    }

    /**
     * Return an instance of this singleton.
     *
     * @return the class instance.
     */
    public static FeatureService getInstance() {
        return INSTANCE;
    }
}
