/*
 * Gives the app one place for in-app billing. Purchase, restore, support checks and observer
 * registration pass straight to BillingController's static methods, while the trip allowance and
 * the two flags are handed to FeaturesDataStorage. It also supplies the salt that
 * FeaturesDataStorage encrypts with, and a public key.
 */
package com.fenlatro.mobile.tripjournal.inappbilling;

import android.content.Context;

import java.util.List;

import net.robotmedia.billing.BillingController;
import net.robotmedia.billing.helper.AbstractBillingObserver;
import net.robotmedia.billing.model.Transaction;

public class InappBillingManager {

    private Context context;
    private FeaturesDataStorage storage;

    /**
     * Sentinel value: a quantity equal to this sets the allowance outright instead of adding to
     * it.
     */
    public static final int UNLIMITED_NUMBER_OF_TRIPS = Integer.MAX_VALUE;

    public InappBillingManager(Context context) {
        this.context = context;
        storage = new FeaturesDataStorage(context);
    }

    /**
     * A trip is allowed while the stored count is above zero, and with nothing stored the default
     * of 1 allows one.
     */
    public boolean isNewTripAllowed() {
        return storage.getAvailableTripsCount() > 0;
    }

    /**
     * For example, with 2 trips left, adjustNumberOfTrip(3) stores 5, while
     * adjustNumberOfTrip(UNLIMITED_NUMBER_OF_TRIPS) stores Integer.MAX_VALUE whatever the current
     * count.
     */
    public void adjustNumberOfTrip(int quantity) {
        if (quantity == UNLIMITED_NUMBER_OF_TRIPS) {
            storage.setAvailableTripsCount(UNLIMITED_NUMBER_OF_TRIPS);
        } else {
            storage.updateAvailableTripsCount(quantity);
        }
    }

    public int getNumberOfAllowedTrips() {
        return storage.getAvailableTripsCount();
    }

    public void restoreExistingTransactions() {
        BillingController.restoreTransactions(context);
    }

    public void setTransactionsRestored() {
        storage.setTransactionsRestored();
    }
    public void purchaseItem(String productId) {
        BillingController.requestPurchase(context, productId, true);
    }

    public List<Transaction> getPurchasedItems() {
        return BillingController.getTransactions(context);
    }

    public boolean isItemPurchased(String productId) {
        List<Transaction> transactions = BillingController.getTransactions(context, productId);
        return !transactions.isEmpty();


    }

    public void checkBillingSupported() {
        BillingController.checkBillingSupported(context);
    }


    /**
     * Pair each register with an unregister of the same observer, so that it stops receiving
     * billing callbacks.
     */
    public void register(AbstractBillingObserver billingObserver) {
        BillingController.registerObserver(billingObserver);
    }

    public void unregister(AbstractBillingObserver billingObserver) {
        BillingController.unregisterObserver(billingObserver);
    }

    public void setBillingAllowed() {
        storage.setBillingAllowed();
    }

    public boolean isBillingAllowed() {
        return storage.isBillingAllowed();
    }

    /**
     * Generate 20 random bytes, and put them here.
     */
    public static byte[] getObfuscationSalt() {
        // A new array is built on each call, so a caller that changes its copy does not affect
        // later callers.
        return new byte[]{
                0, 0, 0,
                0, 0, 0, 0,
                0, 0, 0,
                0, 0, 0,
                0, 0, 0, 0,
                0, 0, 0
        };
    }

    /**
     * Your application's public key,pasted exactly as it appears
     * in the developer console, including any folding/wrapping.
     */
    public static String getPublicKey() {
        return "YOUR_BASE64_PUBLIC_KEY";
    }

}
