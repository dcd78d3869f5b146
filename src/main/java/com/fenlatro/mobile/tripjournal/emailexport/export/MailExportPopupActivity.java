/*
 * Runs a trip's mail export on a background thread in a full-screen, untitled window that shows
 * progress. onCreate reads the intent extras, creates a TripExporter, attaches an ExportListener
 * as its observer, wires the cancel and OK buttons, and then starts the export. The listener is
 * detached in onStop and attached again in onRestart, while the export thread keeps running.
 */
package com.fenlatro.mobile.tripjournal.emailexport.export;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.fenlatro.mobile.tripjournal.common.CleanupUtils;
import com.fenlatro.mobile.tripjournal.emailexport.ExportListener;
import com.fenlatro.mobile.tripjournallite.R;

public class MailExportPopupActivity extends Activity {
	private static final int DEFAULT_PHOTO_ID = -1;
	private TripExporter exporter;
	private ExportListener listener;
	private int tripId;
	private int photoId;
	private String emailMessage;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// full-screen window without a title that shows the export progress
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.kmz_export_progress);

		// TRIP_ID and PHOTO_ID must both be present; a missing extra reads as -1 and aborts
		// creation with an exception. The message extra may be absent and is then null.
		tripId = getIntent().getIntExtra("TRIP_ID", -1);
		photoId = getIntent().getIntExtra("PHOTO_ID", -1);
		emailMessage = getIntent().getStringExtra("message");
		if (tripId == -1 || photoId == -1) {
			throw new IllegalArgumentException(
					"Trip id or photo id has not been sent.");
		}
		exporter = new TripExporter();

		listener = new ExportListener(
				findViewById(R.id.kmz_export_progress_inner_layout),
				new Handler(), getApplicationContext());
		// The observer is attached before startExporting, so progress from the first step reaches
		// the listener.
		exporter.addObserver(listener);

		Button cancelButton = (Button) findViewById(R.id.kmz_export_cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancel only asks the exporter to stop and leaves the window open. OK closes the
				// window without stopping the export.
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
		// Observers are detached when the activity stops, so the export no longer reports to this
		// listener until onRestart attaches it again; the export itself is not interrupted here.
		exporter.deleteObservers();
		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		exporter.addObserver(listener);
	}


	private void startExporting() {
		// The export runs off the main thread so the progress screen stays responsive.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				CleanupUtils.releaseMemory();
				// PHOTO_ID is only checked in onCreate; the export always receives the constant
				// -1.
				exporter.export(getApplicationContext(), tripId, emailMessage,
						DEFAULT_PHOTO_ID);
				CleanupUtils.releaseMemory();
			}
		});

		thread.start();
	}
}
