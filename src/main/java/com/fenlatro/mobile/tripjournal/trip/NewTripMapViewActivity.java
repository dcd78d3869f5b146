package com.fenlatro.mobile.tripjournal.trip;

import android.app.Activity;

/**
 * Starts a new trip on the map.
 */
public class NewTripMapViewActivity extends Activity {
}
