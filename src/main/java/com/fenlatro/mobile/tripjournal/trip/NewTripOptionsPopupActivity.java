package com.fenlatro.mobile.tripjournal.trip;

import android.app.Activity;

/**
 * Chooses the options of a new trip.
 */
public class NewTripOptionsPopupActivity extends Activity {
}
