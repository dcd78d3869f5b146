package com.fenlatro.mobile.tripjournal.trip;

import android.app.Activity;

/**
 * Places a new waypoint on the map.
 */
public class NewWaypointMapViewActivity extends Activity {
}
