/*
 * Runs a GPX export and email send for one trip on a background AsyncTask and shows progress on
 * screen. onCreate reads the trip id, message and photo id from the intent, and startProgress
 * launches the task. cancelProgress cancels the task and sets a flag that is checked before the
 * file is created and again before it is sent. The task reports each stage as an integer code,
 * which onProgressUpdate maps to texts, percentages and the done popup.
 */
package com.fenlatro.mobile.tripjournal.emailexport.gpx;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;

import com.fenlatro.mobile.tripjournal.common.EmailProgressActivity;
import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.settings.mapper.ExportTypeSettingsMapper;
import com.fenlatro.mobile.tripjournallite.R;

import java.io.File;

public class GpxExportProgressActivity extends EmailProgressActivity {	
	
	private GpxEmailTask gpxTask = new GpxEmailTask();
	private boolean canceled = false;
	private int tripId;
	private String emailMessage;
	private int photoId;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 // A missing extra gives -1 for either id and null for the message.
		 tripId = getIntent().getIntExtra("TRIP_ID", -1);
		 emailMessage = getIntent().getStringExtra("message");
		 photoId = getIntent().getIntExtra("PHOTO_ID", -1);
	}

	@Override
	public void cancelProgress() {
		gpxTask.cancel(true);
		this.canceled = true;
		
	}

	@Override
	public void startProgress() {
		// An AsyncTask instance can be executed only once, so a second call on the same activity
		// throws IllegalStateException.
		gpxTask.execute();
		
	}
	
	private class GpxEmailTask extends AsyncTask<String, Integer, Integer> {

		private final String TAG = GpxEmailTask.class.getSimpleName();

		@Override
	    protected Integer doInBackground(String... emailDetails) {
	    	
			File gpxFile = null;
			
			try {
				Thread.sleep(200);
				
				publishProgress(7);
				
				GpxExporter gpxExporter = new GpxExporter();
				
				publishProgress(0);
				// Once canceled is set, both this step and the send step are skipped; a cancel
				// arriving between them leaves the file created but not sent.
				if(!canceled){
					gpxFile = gpxExporter.createGpxFile(GpxExportProgressActivity.this, tripId);
				}

				
				publishProgress(6);
				if(!canceled){
					gpxExporter.sendMail(tripId, GpxExportProgressActivity.this, gpxFile, emailMessage, photoId);
				}
				
				ExportTypeSettingsMapper exportTypeSettingsMapper = new ExportTypeSettingsMapper(GpxExportProgressActivity.this);
				// The success stage is reported only when mail goes through the HTTP service; with
				// the default email client this task shows no done popup after a normal run.
				if (!exportTypeSettingsMapper.useDefaultEmailClient()){
					publishProgress(1);
				}
			} catch (Exception e) {
				publishProgress(2);
				LoggingUtil.e(TAG, "An exception has occured", e);
			}
			
			return null;
	    }
		
		@Override
	    protected void onCancelled() {
			// publishProgress is ignored once the task is cancelled; this runs on the UI thread
			onProgressUpdate(4);
	    }
		
		@Override
		protected void onPreExecute() {
			publishProgress(7);
		}
		
		@Override
	    protected void onProgressUpdate(Integer... values) {
			TextView actionTextView = (TextView) findViewById(R.id.kmz_export_action_name);
			TextView progressTextView = (TextView) findViewById(R.id.kmz_export_progress_value);
			TextView successMessageTextView = (TextView) findViewById(R.id.kmz_export_done_message);
			
			// Every code except 4 is dropped once isCancelled() is true, so after a cancel only
			// the canceled message and popup can appear.
			switch (values[0]) {
			case 7: // begin saving
				if(!isCancelled()){
					actionTextView.setText(R.string.GpxExport_action_emailing);
					progressTextView.setText("1%");
				}
				break;
			case 0: // file creation under way
				if(!isCancelled()){
					actionTextView.setText(R.string.GpxExport_action_emailing);
					progressTextView.setText("30%");
				}
				break;
			case 6: // begin sending
				if(!isCancelled()){
					actionTextView.setText(R.string.GpxExport_action_sending);
					progressTextView.setText("80%");
				}
				break;
			case 1: // done, success
				if(!isCancelled()){
					successMessageTextView.setText(R.string.GpxExport_success);
					showDonePopup();
				}
				break;
			case 2: // done, error
				if(!isCancelled()){
					successMessageTextView.setText(R.string.EmailProgress_exception);
					successMessageTextView.setTextColor((0xFF64231C));
					showDonePopup();
				}
				break;
			case 4: // done, canceled
				successMessageTextView.setText(R.string.EmailProgress_canceled);
				showDonePopup();
				break;
			default:
				break;
			}
		}
	}
}
