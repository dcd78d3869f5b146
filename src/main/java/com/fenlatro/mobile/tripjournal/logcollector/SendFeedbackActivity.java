/*
 * Builds a feedback form where the user enters an e-mail address, name, subject and message, then
 * passes those values to the e-mail progress screen. finishViewUpdate prefills the address from
 * EmailProvider and checks it with TextInputValidator. It also attaches two text watchers that
 * share the isValidEmailAddress flag, so the send button turns on once the address is valid and
 * the body is non-empty. The send click saves a new or changed address in EmailProvider before it
 * starts the next activity, with the form values as extras. The other overrides give BaseActivity
 * its layout, backgrounds and title.
 */
package com.fenlatro.mobile.tripjournal.logcollector;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlatro.mobile.tripjournal.common.BaseActivity;
import com.fenlatro.mobile.tripjournal.common.IntentFactory;
import com.fenlatro.mobile.tripjournal.common.NavigationDecorator;
import com.fenlatro.mobile.tripjournal.common.TextInputValidator;
import com.fenlatro.mobile.tripjournallite.R;

/**
 * A user defines an e-mail address, a subject line for the logs he is about to send and can write a description of these logs. 
 * He may send them either with the logs attached or without. 
 */
public class SendFeedbackActivity extends BaseActivity {

	/**
	 * View for the feedback text. 
	 */
	private EditText bodyTextView;

	/**
	 * Button for sending e-mail with logs. It is enabled when e-mail address and logs description are filled in. 
	 */
	private Button sendFeedbackBtn;

	/**
	 * True if e-mail address written by a user has a valid e-mail format. 
	 */
	private boolean isValidEmailAddress;

	/**
	 * Progress dialog for sending. 
	 */
	ProgressDialog sendingDialog = null;

	/**
	 * Handler for threads. 
	 */
	Handler handler = new Handler();

	@Override
	protected void finishViewUpdate(Bundle savedInstanceState) {
	    
	    // Retrieving views.
		final EditText emailTextView = (EditText) findView(R.id.sf_email_text_view);
		int bgColor = Color.parseColor("#22000000");
		emailTextView.setBackgroundColor(bgColor);
		isValidEmailAddress = false;
		
		// Initializing EmailProvider to get stored e-mail address. 
		final EmailProvider emailProvider = new EmailProvider(getApplicationContext());
		// Prefill only when an address was saved earlier; otherwise the field stays empty and the
		// check below marks it invalid.
		if (emailProvider.isEmailStored()) {
		    emailTextView.setText(emailProvider.getEmail());
		}

		final ImageView emailAlert = (ImageView) findView(R.id.sf_email_alert);

		// Changing emailAlert image if the e-mail address is valid. 
		String email = emailTextView.getText().toString();
		// This one-off check is needed because setText above runs before the watcher is attached,
		// so the watcher never sees the prefilled address.
		if (!email.equals("") && TextInputValidator.validateEmailAddress(email)) {
			emailAlert.setBackgroundDrawable(getResources().getDrawable(R.drawable.sf_correct_email_address));
			isValidEmailAddress = true;
		} else {
			emailAlert.setBackgroundDrawable(getResources().getDrawable(R.drawable.sf_wrong_email_address));
			isValidEmailAddress = false;
		}
		
		// If the text changes
		emailTextView.addTextChangedListener(new TextWatcher() {
			
		    @Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Re-validates the whole field on every edit. When the address is valid but the
				// body is empty, the button is left as it is; it was already disabled by the
				// initial state or by the body watcher.
				if (TextInputValidator.validateEmailAddress(emailTextView.getText().toString())) {
					emailAlert.setBackgroundDrawable(getResources().getDrawable(R.drawable.sf_correct_email_address));
					isValidEmailAddress = true;
					if (!bodyTextView.getText().toString().equals("")) {
						sendFeedbackBtn.setEnabled(true);
					}
				} else {
					emailAlert.setBackgroundDrawable(getResources().getDrawable(R.drawable.sf_wrong_email_address));
					isValidEmailAddress = false;
					// An invalid address disables sending whatever the body holds.
					sendFeedbackBtn.setEnabled(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {}

		});

		ShapeDrawable invalidEmailFormat = new ShapeDrawable();
		invalidEmailFormat.setBounds(0, 15, 15, 0);

		// Retrieving subject text view. 
		final EditText subjectEditText = (EditText) findView(R.id.sf_subject_text_view);
		subjectEditText.setBackgroundColor(bgColor);

		// Retrieving feedback text view. 
		bodyTextView = (EditText) findView(R.id.sf_feedback_edit_text);
		bodyTextView.setBackgroundColor(bgColor);
		// The email watcher reads this field and bodyTextView, so both must be set here before any
		// user edit can fire it.
		sendFeedbackBtn = (Button) findViewById(R.id.sf_send_button);
		// Starts disabled because neither watcher has run yet, even when a valid stored address
		// was prefilled.
		sendFeedbackBtn.setEnabled(false);

		// If the text changes
		bodyTextView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Uses the flag kept by the email watcher instead of validating the address again.
				// Both conditions must hold to enable sending.
				if (!bodyTextView.getText().toString().equals("") && isValidEmailAddress) {
					sendFeedbackBtn.setEnabled(true);
				} else {
					sendFeedbackBtn.setEnabled(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {}

		});

		final CheckBox attachArchive = (CheckBox) findView(R.id.sf_attach_logs_cb);
		// Logs are attached by default; the user has to opt out.
		attachArchive.setChecked(true);

		TextView includeLogsLabel = (TextView)findView(R.id.sf_include_logs_label);
		// Tapping the label also flips the checkbox, so the text acts as part of the control.
		includeLogsLabel.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		        attachArchive.toggle();
		    }});
		
		// Retrieving name text view. 
		final EditText nameEditText = (EditText) findView(R.id.sf_name_text_view);
		nameEditText.setBackgroundColor(bgColor);		

		// Send button listener
		sendFeedbackBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			    
			    // Saves the address only when none is stored or it differs from the stored one, so
			    // the address that is sent becomes the next prefill.
			    if (!emailProvider.isEmailStored() || !emailTextView.getText().toString().equals(emailProvider.getEmail())) {
			        emailProvider.setEmail(emailTextView.getText().toString());
			    }
			    
			    // All five values are read at click time, so the extras hold the fields' latest
			    // contents, including unchecked name and subject text.
			    Intent intent = IntentFactory.getInstance().createIntent(getApplicationContext(),
						IntentFactory.EMAIL_PROGRESS_ACTIVITY);
				intent.putExtra("EmailSubject", subjectEditText.getText().toString());
				intent.putExtra("EmailBody", bodyTextView.getText().toString());
				intent.putExtra("EmailAttachment", attachArchive.isChecked());
				intent.putExtra("EmailAddress", emailTextView.getText().toString());
				intent.putExtra("UserName", nameEditText.getText().toString());
				
				startActivity(intent);
			}
		});

	}

	@Override
	protected int[] getBackgrounds() {
		// Two drawables are handed to BaseActivity, named for the left and right halves of the
		// book background.
		return new int[] {R.drawable.book_background_left, R.drawable.book_background_right};
	}

	@Override
	protected int getContentViewId() {
		return R.layout.send_feedback;
	}

	@Override
	protected int getLayoutId() {
		return R.id.send_feedback_layout;
	}

	@Override
	protected NavigationDecorator getNavigationDecorator() {
		NavigationDecorator.NavigationItem previousItem = new NavigationDecorator.NavigationItem();
		previousItem.targetIntent = IntentFactory.PREVIOUS_SCREEN_INTENT;
		if (getIntent().getStringExtra("current_activity_label") != null) {
			previousItem.targetLabel = getText(R.string.main_menu_title).toString();
		}
		// The title comes from the SendFeedback_title string, and null is passed as the second
		// argument.
		return new NavigationDecorator(getText(R.string.SendFeedback_title).toString(), null);
	}
}
