package com.fenlatro.mobile.tripjournal.newmap;

import android.app.Activity;

/**
 * Shows the help of the map screens.
 */
public class MapHelpActivity extends Activity {
}
