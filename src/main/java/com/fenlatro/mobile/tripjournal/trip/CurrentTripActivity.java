package com.fenlatro.mobile.tripjournal.trip;

import android.app.Activity;

/**
 * The screen of the trip being recorded.
 */
public class CurrentTripActivity extends Activity {
}
