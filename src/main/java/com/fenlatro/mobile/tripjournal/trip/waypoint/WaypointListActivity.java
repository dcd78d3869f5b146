package com.fenlatro.mobile.tripjournal.trip.waypoint;

import android.app.Activity;

/**
 * Lists the waypoints of a trip.
 */
public class WaypointListActivity extends Activity {
}
