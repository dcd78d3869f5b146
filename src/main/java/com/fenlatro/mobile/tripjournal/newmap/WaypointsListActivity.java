package com.fenlatro.mobile.tripjournal.newmap;

import android.app.Activity;

/**
 * Lists the waypoints shown on the map.
 */
public class WaypointsListActivity extends Activity {
}
