package com.fenlatro.mobile.tripjournal.common;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;

import com.fenlatro.mobile.tripjournallite.R;

/**
 * The progress screen of a mail being sent: the subclass starts and cancels the work, Cancel stops
 * it and OK closes the screen once done.
 */
public abstract class EmailProgressActivity extends Activity {

	/**
	 * Starts the work; runs once, after onCreate.
	 */
	public abstract void startProgress();

	/**
	 * Cancels the work.
	 */
	public abstract void cancelProgress();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.kmz_export_progress);

		findViewById(R.id.kmz_export_ok_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.kmz_export_cancel_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelProgress();
			}
		});
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// after the subclass's onCreate, so its fields are set
		startProgress();
	}

	/**
	 * Replaces the progress widgets with the final message and swaps Cancel for OK.
	 */
	protected void showDonePopup() {
		findViewById(R.id.kmz_export_progress_value).setVisibility(View.INVISIBLE);
		findViewById(R.id.kmz_export_action_name).setVisibility(View.INVISIBLE);
		findViewById(R.id.kmz_export_progress_bar).setVisibility(View.INVISIBLE);

		findViewById(R.id.kmz_export_done_message).setVisibility(View.VISIBLE);
		findViewById(R.id.kmz_export_cancel_button).setVisibility(View.INVISIBLE);
		findViewById(R.id.kmz_export_ok_button).setVisibility(View.VISIBLE);
	}
}
