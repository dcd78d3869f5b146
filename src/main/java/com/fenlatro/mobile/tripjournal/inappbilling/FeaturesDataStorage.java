package com.fenlatro.mobile.tripjournal.inappbilling;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.license.storage.PreferenceObfuscator;

import net.robotmedia.billing.utils.AESObfuscator;
import net.robotmedia.billing.utils.ObfuscatorPasswordGenerator;

public class FeaturesDataStorage {

    private SharedPreferences sharedPreferences;
    private Context context;

    private static final String AVAILABLE_TRIPS_PREFERENCES_NAME = "AVAILABLE_TRIPS_PREFERENCES_NAME";
    private static final String NO_AVAILABLE_TRIPS = "NO_AVAILABLE_TRIPS";
    private static final String TAG = "InappBillingManager";
    /**
     * Count reported while nothing has been stored yet, so a new install may create one trip.
     */
    private static final int INITIAL_NO_TRIPS = 1;
    private PreferenceObfuscator preferenceObfuscator;

    public FeaturesDataStorage(Context context) {

        this.context = context;
        sharedPreferences = context.getSharedPreferences(AVAILABLE_TRIPS_PREFERENCES_NAME, context.MODE_PRIVATE);

        byte[] obfuscationSalt = InappBillingManager.getObfuscationSalt();
        AESObfuscator obfuscator = new AESObfuscator(obfuscationSalt, ObfuscatorPasswordGenerator.getPassword(context));
        preferenceObfuscator = new PreferenceObfuscator(sharedPreferences, obfuscator);
    }

    /**
     * A read-modify-write that adds quantity, which may be negative, to the current count; with
     * nothing stored, adding 3 gives 1 + 3 = 4.
     */
    public void updateAvailableTripsCount(int quantity) {

        preferenceObfuscator.putString(NO_AVAILABLE_TRIPS, String.valueOf(getAvailableTripsCount() + quantity));
    }

    public void setAvailableTripsCount(int quantity) {
        preferenceObfuscator.putString(NO_AVAILABLE_TRIPS, String.valueOf(quantity));
    }

    /**
     * Integer.valueOf throws NumberFormatException if the stored string is not a whole number.
     */
    public int getAvailableTripsCount() {
        String noTripsAvailable = preferenceObfuscator.getString(NO_AVAILABLE_TRIPS, String.valueOf(INITIAL_NO_TRIPS));
        return Integer.valueOf(noTripsAvailable);
    }

    private static final String BILLING_ALLOWED = "BILLING_ALLOWED";
    private static final String BILLING_ALLOWED_PREFERENCE_NAME = "BILLING_ALLOWED_PREFERENCE_NAME";

    /**
     * commit writes to disk before returning, and no method in this class sets the flag back to
     * false.
     */
    public void setBillingAllowed() {
        LoggingUtil.d(TAG, "Setting billing allowed...");

        SharedPreferences supportSharedPreferences = context.getSharedPreferences(BILLING_ALLOWED_PREFERENCE_NAME, context.MODE_PRIVATE);
        SharedPreferences.Editor editor = supportSharedPreferences.edit();
        editor.putBoolean(BILLING_ALLOWED, true);
        editor.commit();
    }

    public boolean isBillingAllowed() {
        SharedPreferences supportSharedPreferences = context.getSharedPreferences(BILLING_ALLOWED_PREFERENCE_NAME, context.MODE_PRIVATE);
        return supportSharedPreferences.getBoolean(BILLING_ALLOWED, false);
    }

    public static final String TRANSACTIONS_RESTORED = "TRANSACTIONS_RESTORED";
    public static final String TRANSACTIONS_RESTORED_PREFERENCE_NAME = "TRANSACTIONS_RESTORED_PREFERENCE_NAME";

    public boolean isTransactionsRestored() {
        SharedPreferences supportSharedPreferences = context.getSharedPreferences(TRANSACTIONS_RESTORED_PREFERENCE_NAME, context.MODE_PRIVATE);
        return supportSharedPreferences.getBoolean(TRANSACTIONS_RESTORED, false);
    }

    public void setTransactionsRestored() {

        LoggingUtil.d(TAG, "Setting transactions restored...");

        SharedPreferences supportSharedPreferences = context.getSharedPreferences(TRANSACTIONS_RESTORED_PREFERENCE_NAME, context.MODE_PRIVATE);
        SharedPreferences.Editor editor = supportSharedPreferences.edit();
        editor.putBoolean(TRANSACTIONS_RESTORED, true);
        editor.commit();
    }

}
