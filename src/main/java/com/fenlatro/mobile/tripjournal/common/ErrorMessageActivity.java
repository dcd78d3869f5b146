package com.fenlatro.mobile.tripjournal.common;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows an error message, given as a string resource id in MESSAGE_KEY; OK closes it.
 */
public class ErrorMessageActivity extends Activity {

	/**
	 * The extra holding the string resource id of the message.
	 */
	public static final String MESSAGE_KEY = "MESSAGE_KEY";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);

		TextView messageView = new TextView(this);
		messageView.setText(getIntent().getIntExtra(MESSAGE_KEY, 0));
		layout.addView(messageView);

		Button okButton = new Button(this);
		okButton.setText(android.R.string.ok);
		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		layout.addView(okButton);

		setContentView(layout);
	}
}
