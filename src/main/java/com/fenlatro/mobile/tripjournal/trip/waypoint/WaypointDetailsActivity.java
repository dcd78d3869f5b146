package com.fenlatro.mobile.tripjournal.trip.waypoint;

import android.app.Activity;

/**
 * Shows the details of a waypoint.
 */
public class WaypointDetailsActivity extends Activity {
}
