/*
 * Full-screen progress popup that starts a KMZ export for the trip and photo ids given in its
 * intent. An ExportListener observing the KmzExporter shows the export's progress. The export runs
 * on a separate thread started at the end of onCreate. The cancel button asks the exporter to
 * interrupt itself, and the OK button closes the popup.
 */
package com.fenlatro.mobile.tripjournal.emailexport.kmzexport;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.fenlatro.mobile.tripjournal.common.CleanupUtils;
import com.fenlatro.mobile.tripjournal.emailexport.ExportListener;
import com.fenlatro.mobile.tripjournal.emailexport.kmzexport.kmz.KmzExporter;
import com.fenlatro.mobile.tripjournallite.R;

public class KmzExportPopupActivity extends Activity {

    private int tripId;
    private int photoId;
    private String emailMessage;
    private KmzExporter exporter;
    private ExportListener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.kmz_export_progress);

        // -1 marks a missing extra, and both ids are required. A missing message only leaves
        // emailMessage null.
        tripId = getIntent().getIntExtra("TRIP_ID", -1);
        photoId = getIntent().getIntExtra("PHOTO_ID", -1);
        emailMessage = getIntent().getStringExtra("message");
        if (tripId == -1 || photoId == -1) {
            throw new IllegalArgumentException("Trip id or photo id has not been sent.");
        }
        exporter = new KmzExporter();
        // The Handler is created here on the main thread, so it is tied to the main looper, and
        // anything posted through it runs on that thread while the export works elsewhere.
        listener = new ExportListener(findViewById(R.id.kmz_export_progress_inner_layout),
                new Handler(), getApplicationContext());
        exporter.addObserver(listener);
        Button cancelButton = (Button) findViewById(R.id.kmz_export_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling goes through the exporter rather than the thread, since
                // startExporting keeps no reference to the thread it starts.
                exporter.forceInterruption();
            }
        });

        Button okButton = (Button) findViewById(R.id.kmz_export_ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        startExporting();
    }

    @Override
    protected void onStop() {
        // Detaches the listener so a stopped activity's views are no longer updated; onRestart
        // attaches it again. The export thread itself keeps running.
        exporter.deleteObservers();
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        exporter.addObserver(listener);
    }

    private void startExporting() {
        // The export runs off the main thread, with memory released before and after it. Nothing
        // waits for the thread to finish.
        Thread t = new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        CleanupUtils.releaseMemory();
                        exporter.export(getApplicationContext(), tripId, emailMessage, photoId);
                        CleanupUtils.releaseMemory();
                    }
                }
        );
        t.start();
    }
}
