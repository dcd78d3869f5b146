package com.fenlatro.mobile.tripjournal.newmap;

import android.app.Activity;

/**
 * Shows a trip and its waypoints on the map.
 */
public class ViewMapActivity extends Activity {
}
