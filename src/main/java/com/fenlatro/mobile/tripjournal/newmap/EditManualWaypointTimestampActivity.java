package com.fenlatro.mobile.tripjournal.newmap;

import android.app.Activity;

/**
 * Edits the time of a waypoint placed by hand on the map.
 */
public class EditManualWaypointTimestampActivity extends Activity {
}
