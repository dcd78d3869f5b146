package com.fenlatro.mobile.tripjournal.trip;

import android.app.Activity;

/**
 * Renames a trip.
 */
public class RenameTripActivity extends Activity {
}
