package com.fenlatro.mobile.tripjournal.trip;

import android.app.Activity;

/**
 * Lists the archived trips.
 */
public class TripArchiveActivity extends Activity {
}
