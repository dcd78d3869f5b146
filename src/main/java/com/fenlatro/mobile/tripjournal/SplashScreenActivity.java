/*
 * Launch screen that at once starts the main screen through IntentFactory and finishes itself, so
 * Back does not return to it.
 */
package com.fenlatro.mobile.tripjournal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fenlatro.mobile.tripjournal.common.IntentFactory;

public class SplashScreenActivity extends Activity {
    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	Intent myIntent = IntentFactory.getInstance().createIntent(this,
		IntentFactory.MAIN_SCREEN);

	startActivity(myIntent);
	finish();
    }
}
