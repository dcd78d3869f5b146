package com.fenlatro.mobile.tripjournal.trip;

import android.app.Activity;
import android.os.Bundle;

import com.fenlatro.mobile.tripjournallite.R;

/**
 * Shows the compass, which the user turns by dragging it.
 */
public class CompassActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.compass);
    }
}
