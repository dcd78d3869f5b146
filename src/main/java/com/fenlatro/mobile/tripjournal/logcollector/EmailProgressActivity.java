/*
 * Runs one feedback email send in the background and shows each stage on the progress screen.
 * onCreate reads five intent extras and starts SendEmailTask with them. The task composes the
 * message, attaches packed logs only when asked, sends it through HttpMailService, and reports
 * each stage as an integer code. onProgressUpdate turns each code into an action label and percent
 * text, or into a final message shown by showDonePopup. The Cancel button cancels the task, and
 * onCancelled then shows the canceled message. The OK button closes the activity.
 */
package com.fenlatro.mobile.tripjournal.logcollector;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenlatro.mobile.email.FeedbackMailMessage;
import com.fenlatro.mobile.email.MailService;
import com.fenlatro.mobile.email.httpclient.HttpMailService;
import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournallite.R;

public class EmailProgressActivity extends Activity {

	/**
	 * Stage codes sent through publishProgress and matched in onProgressUpdate. There is no code
	 * 3. A code with no case falls to default and changes nothing on screen.
	 */
	private static final int TYPE_COMPOSING = 0;
	private static final int TYPE_SUCCESS = 1;
	private static final int TYPE_EXCEPTION = 2;
	private static final int TYPE_INTERRUPTION = 4;
	private static final int TYPE_ATTACHING = 5;
	private static final int TYPE_SENDING = 6;
	private static final int TYPE_STARTING = 7;
	
	public static final String INTENT_EMAIL_ADDRESS = "EmailAddress";
	public static final String INTENT_EMAIL_SUBJECT = "EmailSubject";
	public static final String INTENT_EMAIL_BODY = "EmailBody";
	public static final String INTENT_EMAIL_ATTACHMENT = "EmailAttachment";
	public static final String INTENT_EMAIL_USER_NAME = "UserName";
	
	/**
	 * Created along with the activity and started once in onCreate, because an AsyncTask instance
	 * can be executed only one time.
	 */
	private SendEmailTask sendTask = new SendEmailTask();
	
    private TextView progressTextView;
    private TextView actionTextView;
    private ProgressBar popupProgressBar;    
    private TextView successMessageTextView;
    private Button cancelButton;
    private Button okButton;
	/**
	 * The task's parameters are all Strings, so the attachment flag travels as one of these two
	 * values and is compared against YES in the task.
	 */
	private static final String YES = "yes";
	private static final String NO = "no";
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView is called, or the framework
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
			WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// Each view id looked up below and in onProgressUpdate must exist in this layout, or the
		// casts return null and the later calls fail.
		setContentView(R.layout.kmz_export_progress);
		
        actionTextView = (TextView)findViewById(R.id.kmz_export_action_name);
        progressTextView = (TextView)findViewById(R.id.kmz_export_progress_value);
        popupProgressBar = (ProgressBar)findViewById(R.id.kmz_export_progress_bar);
        successMessageTextView = (TextView)findViewById(R.id.kmz_export_done_message);
        
        cancelButton = (Button)findViewById(R.id.kmz_export_cancel_button);
        okButton = (Button)findViewById(R.id.kmz_export_ok_button);
        
        okButton.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				EmailProgressActivity.this.finish();
			}
		});
        
        cancelButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// cancel(true) also interrupts the worker thread. When doInBackground returns,
				// onCancelled runs instead of onPostExecute.
				sendTask.cancel(true);
			}
		});
        
        // getExtras() is null if the intent carries no extras, and then this line throws. A
        // missing attachment extra reads as false.
        String emailAddress = getIntent().getExtras().getString(INTENT_EMAIL_ADDRESS);
        String emailSubject = getIntent().getExtras().getString(INTENT_EMAIL_SUBJECT);
        String emailBody = getIntent().getExtras().getString(INTENT_EMAIL_BODY);
        Boolean emailAttachment = getIntent().getExtras().getBoolean(INTENT_EMAIL_ATTACHMENT);
        String userName = getIntent().getExtras().getString(INTENT_EMAIL_USER_NAME);
        
		// The positions are a contract with doInBackground: 0 address, 1 subject, 2 body, 3 YES or
		// NO, 4 user name.
		sendTask.execute(
				emailAddress, 
				emailSubject, 
				emailBody, 
				emailAttachment ? YES : NO,
				userName);
	}
	
	/**
	 * Hides the progress widgets and Cancel and shows the result message and OK, so the only
	 * action left is to close the screen.
	 */
	private void showDonePopup(){
		progressTextView.setVisibility(View.INVISIBLE);
        actionTextView.setVisibility(View.INVISIBLE);
        popupProgressBar.setVisibility(View.INVISIBLE);
        
        successMessageTextView.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.INVISIBLE);
        okButton.setVisibility(View.VISIBLE);
	}
    
	private class SendEmailTask extends AsyncTask<String, Integer, Integer>
	{

		private final String TAG = SendEmailTask.class.getSimpleName();
		
		@Override
		protected Integer doInBackground(String... params) {
			try
			{
				FeedbackMailComposer composer = new FeedbackMailComposer();
				
				publishProgress(TYPE_COMPOSING);
				
				FeedbackMailMessage message = composer.composeMail(
						EmailProgressActivity.this,
						params[2],
						params[0],
						params[1],
						params[4]);
				
				// The attachment step runs only for YES. packLog may throw IllegalStateException,
				// and the catch below turns it into the error message.
				if(params[3].equals(YES))
				{
					publishProgress(TYPE_ATTACHING);
					
					composer.addAttachment(message);
				}
				
				publishProgress(TYPE_SENDING);
				
				MailService service = new HttpMailService("sendMailFeedback");
				
				service.sendEmail(message, getApplicationContext());
				
				publishProgress(TYPE_SUCCESS);
			}
			catch(Exception ex)
			{
				publishProgress(TYPE_EXCEPTION);
				LoggingUtil.e(TAG, "An exception has occured", ex);
			}
			return null;
		}
		
		@Override
		protected void onCancelled() {
			// publishProgress is ignored once the task is cancelled; this runs on the UI thread
			onProgressUpdate(TYPE_INTERRUPTION);
		}
		
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, so the screen starts at 1% with the
			// emailing label.
			publishProgress(TYPE_STARTING);
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			TextView actionName = (TextView)findViewById(R.id.kmz_export_action_name);
			TextView progress = (TextView)findViewById(R.id.kmz_export_progress_value);
			TextView message = (TextView)findViewById(R.id.kmz_export_done_message);
			
			// Every case except interruption checks isCancelled, so a stage from the worker that
			// arrives after Cancel cannot replace the canceled message. For example, if Cancel is
			// pressed while sending and TYPE_SUCCESS arrives later, that update is skipped.
			switch(values[0]){
			case TYPE_COMPOSING:
				if(!isCancelled()) {
					actionName.setText(R.string.EmailProgress_action_emailing);
					progress.setText("30%");
				}
				break;
			case TYPE_SUCCESS:
				if(!isCancelled()) {
					message.setText(R.string.EmailProgress_success);
					showDonePopup();
				}
				break;
			case TYPE_EXCEPTION:
				if(!isCancelled()) {
					message.setText(R.string.EmailProgress_exception);
					message.setTextColor(0xFF64231C);
					showDonePopup();
				}
				break;
			case TYPE_INTERRUPTION:
				// No isCancelled check here, because only onCancelled sends this code and by then
				// the task is always cancelled.
				message.setText(R.string.EmailProgress_canceled);
				showDonePopup();
				break;
			case TYPE_ATTACHING:
				if(!isCancelled()) {
					actionName.setText(R.string.EmailProgress_action_attaching);
					progress.setText("50%");
				} 
				break;
			case TYPE_SENDING:
				if(!isCancelled()) {
					actionName.setText(R.string.EmailProgress_action_sending);
					progress.setText("80%");
				}
				break;
			case TYPE_STARTING:
				if(!isCancelled()) {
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
