package com.fenlatro.mobile.tripjournal.newmap;

import android.app.Activity;

/**
 * Chooses what the map shows.
 */
public class MapOptionsActivity extends Activity {
}
