package com.fenlatro.mobile.tripjournal.trip;

import android.app.Activity;

/**
 * Manages a trip.
 */
public class TripAdminActivity extends Activity {
}
