package com.fenlatro.mobile.tripjournal.menu;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;

import com.fenlatro.mobile.tripjournallite.R;

/**
 * Manages the preferences of the market rating popup, which is shown once per application version.
 */
public class MarketRatingManager {

    /**
     * The title of the market rating popup.
     */
    private static final String MARKET_RATING_TITLE = "Rate Trip Journal";

    /**
     * The name of the preferences file that holds whether or not to display the rating popup.
     */
    private static final String DISPLAY_MARKET_RATING_PREFERENCES_NAME = "MARKET_RATING_PREFERENCE";

    /**
     * The name of the preferences file that holds the version code the popup was shown for.
     */
    private static final String VERSION_CODE_PREFERENCES_NAME = "MARKET_RATING_VERSION_CODE_PREFERENCE";

    /**
     * The display rating popup flag.
     */
    private static final String DISPLAY_MARKET_RATING = "DISPLAY_MARKET_RATING";

    /**
     * The version code of the application the popup was shown for.
     */
    private static final String VERSION_CODE = "VERSION_CODE";

    /**
     * The Android context used for retrieving the preference files and the version information.
     */
    private Context context;

    /**
     * Constructs a new MarketRatingManager.
     * @param ratingContext The context.
     */
    public MarketRatingManager(final Context ratingContext) {
        this.context = ratingContext;
    }

    /**
     * Sets the {@value #DISPLAY_MARKET_RATING} preference to false.
     */
    public void updateDisplayMarketRatingPopup() {
        context.getSharedPreferences(DISPLAY_MARKET_RATING_PREFERENCES_NAME, Activity.MODE_PRIVATE).edit()
                .putBoolean(DISPLAY_MARKET_RATING, false).commit();
    }

    /**
     * Gets the current value of the {@value #DISPLAY_MARKET_RATING} preference.
     * @return true if the rating popup is to be displayed, false otherwise.
     */
    public boolean shouldDisplayRatingPopup() {
        return context.getSharedPreferences(DISPLAY_MARKET_RATING_PREFERENCES_NAME, Activity.MODE_PRIVATE)
                .getBoolean(DISPLAY_MARKET_RATING, true);
    }

    /**
     * Gets the texts of the rating popup.
     * @return a string array where element 0 is the popup title and element 1 its message.
     */
    public String[] getReleaseNotes() {
        return new String[] { MARKET_RATING_TITLE, context.getString(R.string.Market_rating_message) };
    }

    /**
     * Tells whether the version code of the application is greater than the one stored in preferences.
     * @return true if the version code of the application has increased, false otherwise.
     */
    public boolean isUpdateAvailable() {
        return getApplicationVersionCode() > context.getSharedPreferences(VERSION_CODE_PREFERENCES_NAME,
                Activity.MODE_PRIVATE).getInt(VERSION_CODE, 0);
    }

    /**
     * Updates the version code in preferences with the current version code.
     */
    public void updateApplicationVersion() {
        context.getSharedPreferences(VERSION_CODE_PREFERENCES_NAME, Activity.MODE_PRIVATE).edit()
                .putInt(VERSION_CODE, getApplicationVersionCode()).commit();
    }

    /**
     * Removes the preferences of the rating popup.
     */
    public void removePreferences() {
        context.getSharedPreferences(DISPLAY_MARKET_RATING_PREFERENCES_NAME, Activity.MODE_PRIVATE).edit()
                .remove(DISPLAY_MARKET_RATING).commit();
        context.getSharedPreferences(VERSION_CODE_PREFERENCES_NAME, Activity.MODE_PRIVATE).edit()
                .remove(VERSION_CODE).commit();
    }

    /**
     * Retrieves the version code of this application.
     * @return the version code, 0 if it cannot be found.
     */
    private int getApplicationVersionCode() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (NameNotFoundException e) {
            return 0;
        }
    }
}
