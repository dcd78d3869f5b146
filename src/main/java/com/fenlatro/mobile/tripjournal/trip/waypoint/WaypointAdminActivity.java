package com.fenlatro.mobile.tripjournal.trip.waypoint;

import android.app.Activity;

/**
 * Manages a waypoint.
 */
public class WaypointAdminActivity extends Activity {
}
