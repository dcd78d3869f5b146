package com.fenlatro.mobile.tripjournal.importtrip;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fenlatro.mobile.tripjournal.importtrip.service.TripImportService;

/**
 * Opened from the trip import notification: stops the import service, then closes.
 */
public class TripImportStopServiceActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        stopService(new Intent(this, TripImportService.class));
        finish();
    }
}
