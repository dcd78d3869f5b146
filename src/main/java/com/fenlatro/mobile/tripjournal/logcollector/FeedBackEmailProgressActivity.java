/*
 * Supplies the startProgress and cancelProgress overrides for the common EmailProgressActivity. It
 * reads the same five extras and drives the same stages as the logcollector EmailProgressActivity:
 * compose, attach if asked, send, then success or error. It uses bare integers for the stage
 * codes: 0 composing, 1 success, 2 exception, 4 interrupted, 5 attaching, 6 sending, 7 starting.
 * showDonePopup and findViewById come from the inherited activity.
 */
package com.fenlatro.mobile.tripjournal.logcollector;

import android.os.AsyncTask;
import android.widget.TextView;

import com.fenlatro.mobile.email.FeedbackMailMessage;
import com.fenlatro.mobile.email.MailService;
import com.fenlatro.mobile.email.httpclient.HttpMailService;
import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournallite.R;

public class FeedBackEmailProgressActivity extends com.fenlatro.mobile.tripjournal.common.EmailProgressActivity {

	/**
	 * One task per activity instance, because an AsyncTask can be executed only once. A second
	 * startProgress call on the same instance would throw.
	 */
	private SendFeedbackEmailTask feedbackTask = new SendFeedbackEmailTask();

	@Override
	public void cancelProgress() {
		// cancel(true) interrupts the worker thread. Once doInBackground returns, onCancelled
		// shows the canceled message.
		feedbackTask.cancel(true);
	}

	@Override
	public void startProgress() {

		// These literal keys must match the names the sender of the intent used. They equal the
		// INTENT_ constants of the logcollector EmailProgressActivity.
		String emailAddress = getIntent().getExtras().getString("EmailAddress");
		String emailSubject = getIntent().getExtras().getString("EmailSubject");
		String emailBody = getIntent().getExtras().getString("EmailBody");
		Boolean emailAttachment = getIntent().getExtras().getBoolean("EmailAttachment");
		String userName = getIntent().getExtras().getString("UserName");

		// The order of the arguments is what doInBackground indexes: 0 address, 1 subject, 2 body,
		// 3 "yes" or "no", 4 user name.
		feedbackTask
				.execute(
						emailAddress,
						emailSubject,
						emailBody,
						emailAttachment ? "yes" : "no",
						userName);
	}

	private class SendFeedbackEmailTask extends AsyncTask<String, Integer, Integer> {

		private final String TAG = SendFeedbackEmailTask.class.getSimpleName();

		@Override
		protected Integer doInBackground(String... params) {
			try {
				FeedbackMailComposer composer = new FeedbackMailComposer();

				// composing
				publishProgress(0);

				FeedbackMailMessage message = composer.composeMail(
						FeedBackEmailProgressActivity.this,
						params[2],
						params[0],
						params[1],
						params[4]);

				// The attachment step runs only for "yes". A missing logcat dump or a packing
				// failure throws IllegalStateException, which the catch turns into code 2.
				if (params[3].equals("yes")) {
					// attaching
					publishProgress(5);

					composer.addAttachment(message);
				}

				// sending
				publishProgress(6);

				MailService service = new HttpMailService("sendMailFeedback");

				service.sendEmail(message, getApplicationContext());

				// success
				publishProgress(1);
			} catch (Exception ex) {
				// exception
				publishProgress(2);
				LoggingUtil.e(TAG, "An exception has occured", ex);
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
			// starting
			publishProgress(7);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			TextView actionName = (TextView) findViewById(R.id.kmz_export_action_name);
			TextView progress = (TextView) findViewById(R.id.kmz_export_progress_value);
			TextView message = (TextView) findViewById(R.id.kmz_export_done_message);

			// Every code except 4 checks isCancelled, so stages the worker publishes after a
			// cancel leave the canceled message in place.
			switch (values[0]) {
				case 0: // composing
					if (!isCancelled()) {
						actionName.setText(R.string.EmailProgress_action_emailing);
						progress.setText("30%");
					}
					break;
				case 1: // success
					if (!isCancelled()) {
						message.setText(R.string.EmailProgress_success);
						showDonePopup();
					}
					break;
				case 2: // exception
					if (!isCancelled()) {
						message.setText(R.string.EmailProgress_exception);
						message.setTextColor(0xFF64231C);
						showDonePopup();
					}
					break;
				case 4: // interruption
					message.setText(R.string.EmailProgress_canceled);
					showDonePopup();
					break;
				case 5: // attaching
					if (!isCancelled()) {
						actionName.setText(R.string.EmailProgress_action_attaching);
						progress.setText("50%");
					}
					break;
				case 6: // sending
					if (!isCancelled()) {
						actionName.setText(R.string.EmailProgress_action_sending);
						progress.setText("80%");
					}
					break;
				case 7: // starting
					if (!isCancelled()) {
						actionName.setText(R.string.EmailProgress_action_emailing);
						progress.setText("1%");
					}
					break;
				default:
					break;
			}
		}
	}
}
