package com.fenlatro.mobile.tripjournal.trip.waypoint;

import android.app.Activity;

/**
 * Renames a waypoint.
 */
public class RenameWaypointActivity extends Activity {
}
