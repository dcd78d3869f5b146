package com.fenlatro.mobile.tripjournal.trip.waypoint;

import android.app.Activity;

/**
 * Shows the coordinates of a waypoint.
 */
public class WaypointCoordinatesActivity extends Activity {
}
