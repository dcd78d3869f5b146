package com.fenlatro.mobile.tripjournal.menu;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Class with utility method that allows to navigate to market application; 
 */
public class MarketUtil {

    /**
     * The URL that is used to retrieve the market application on the phone.
     */
    private static final String MARKET_APPLICATION_URL = "market://details?id=com.fenlatro.mobile.tripjournalfull";

    /**
     * Open android market at Trip Journal entry.
     * @param context The context of application that is used to access the market.
     */
    public static void goToMarket(final Context context) {
        
        // The market: scheme opens the store's details page for that package id. If no installed
        // app handles it, startActivity throws ActivityNotFoundException.
        Uri uri = Uri.parse(MARKET_APPLICATION_URL);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(uri);
        context.startActivity(goToMarket);
    }
    
}
