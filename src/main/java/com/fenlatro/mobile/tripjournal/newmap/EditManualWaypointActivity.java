package com.fenlatro.mobile.tripjournal.newmap;

import android.app.Activity;

/**
 * Edits a waypoint placed by hand on the map.
 */
public class EditManualWaypointActivity extends Activity {
}
