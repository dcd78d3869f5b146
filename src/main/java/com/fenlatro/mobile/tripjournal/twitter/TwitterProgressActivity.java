/*
 * Shows a full-screen progress popup while a background task signs in to Twitter and posts the
 * text passed in the launching intent's "TWEET_MESSAGE" extra. onCreate wires the buttons and
 * starts the single SendTweetTask. Its doInBackground builds a client from the stored Twitter
 * account, logs in again if the token is blank or fails verification, and then posts. Each stage
 * is reported as a TYPE_ code through onProgressUpdate, which either changes the action label or
 * switches to the result view through showDonePopup. The canceled flag and
 * statusUpdateErrorMessage are shared between the worker thread and the UI thread.
 */
package com.fenlatro.mobile.tripjournal.twitter;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.common.NetworkUtils;
import com.fenlatro.mobile.tripjournal.common.StatisticsLog;
import com.fenlatro.mobile.tripjournal.exporter.Account;
import com.fenlatro.mobile.tripjournal.exporter.AccountStorage;
import com.fenlatro.mobile.tripjournal.exporter.ExportType;
import com.fenlatro.mobile.tripjournallite.R;
import com.teldalia.Twitter;
import com.teldalia.TwitterException;

public class TwitterProgressActivity  extends Activity {

	private Button cancelButton;
	private Button okButton;
	private TextView successMessageTextView;
	private TextView actionTextView;
	private TextView progressTextView;
	private ProgressBar popupProgressBar;
	
	private static final String TAG = "TwitterProgressActivity";
	
	/**
	 * Stage codes sent through publishProgress and switched on in onProgressUpdate; they only need
	 * to be distinct from one another.
	 */
	private static final int TYPE_SUCCESS = 0;
	private static final int TYPE_EXCEPTION = 1;
	private static final int TYPE_INTERRUPTION = 3;
	private static final int TYPE_CONNECTING = 4;
	private static final int TYPE_SENDING = 5;
	private static final int TYPE_INVALID_CREDENTIALS = 6;
	
	/**
	 * Set when Cancel is pressed and by onCancelled. It is checked just before updateStatus, so the
	 * tweet is skipped once the cancel is seen.
	 */
	private volatile boolean canceled = false;
	/**
	 * Written on the worker thread just before TYPE_EXCEPTION is published, so the UI case shows
	 * the text for that particular failure.
	 */
	private String statusUpdateErrorMessage;

	private String message;
	private Twitter twitter;
	private Account account;
	/**
	 * An AsyncTask can run only once, so this one instance per activity is both the one started in
	 * onCreate and the one that Cancel stops.
	 */
	private SendTweetTask sendTask = new SendTweetTask();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    
	    setContentView(R.layout.kmz_export_progress);
        
	    actionTextView = (TextView)findViewById(R.id.kmz_export_action_name);
        progressTextView = (TextView)findViewById(R.id.kmz_export_progress_value);
        // The percentage field from the shared export layout has no use for a tweet, so it stays
        // hidden.
        progressTextView.setVisibility(View.INVISIBLE);
        popupProgressBar = (ProgressBar)findViewById(R.id.kmz_export_progress_bar);
        successMessageTextView = (TextView)findViewById(R.id.kmz_export_done_message);
        
        cancelButton = (Button)findViewById(R.id.kmz_export_cancel_button);
        okButton = (Button)findViewById(R.id.kmz_export_ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});
        
        cancelButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				canceled = true;
				// The flag is set first so the check before updateStatus sees it even if the
				// interrupt does not stop a network call in progress; cancel(true) also makes the
				// framework call onCancelled.
				sendTask.cancel(true);
			}
		});
        
		message = getIntent().getStringExtra("TWEET_MESSAGE");
		// The tweet text travels as the task's only argument and is read back as tweetDetails[0].
		sendTask.execute(message);		
	}
	
	/**
	 * Replaces the account and twitter fields with a new client that holds the stored access token
	 * and secret plus the app's consumer key and secret from resources. It must run before login,
	 * which calls verifyCredentials on this client.
	 */
	private void createTwitterSender()
	{		
		account = new AccountStorage(getApplicationContext()).getAccount(ExportType.TWITTER);                        		
		twitter = new Twitter();		
		twitter.setOAuthAccessToken(account.getAuthenticationToken(), account.getSecretKey());
		twitter.setOAuthConsumer(this.getString(R.string.Twitter_application_consumer_key), this.getString(R.string.Twitter_application_consumer_secret));	
	}

	/**
	 * Does nothing when no network is reported. If the stored token is blank, it logs in with the
	 * saved user name and password and rebuilds the client to pick up the new token. Otherwise it
	 * checks the token with verifyCredentials and takes the same login path on any failure.
	 * Exceptions from the login call reach doInBackground.
	 */
	private void login() throws Exception
	{      				
      if(NetworkUtils.isNetworkAvailable(this, true)){
    	Account account = new AccountStorage(getApplicationContext()).getAccount(ExportType.TWITTER);    
			if (account == null || account.getAuthenticationToken() == null || account.getAuthenticationToken().trim().length() == 0) {
				TwitterAuthenticationManager.getInstance().login(getApplicationContext(), account.getUserName(), account.getPassword());			
				createTwitterSender();
			} else {        	    		
	    		try {        	    			
	    			twitter.verifyCredentials();
				} catch (Exception e) {
					LoggingUtil.e(TAG, "Invalid credentials. Login again", e);
					TwitterAuthenticationManager.getInstance().login(getApplicationContext(), account.getUserName(), account.getPassword());			
					createTwitterSender();
				}
			}
      }        
    }	
	
	/**
	 * Switches the popup from progress to result: the progress bar, action label and Cancel are
	 * hidden, and the message and OK (which finishes the activity) are shown.
	 */
	private void showDonePopup(){
		progressTextView.setVisibility(View.INVISIBLE);
		actionTextView.setVisibility(View.INVISIBLE);
		popupProgressBar.setVisibility(View.INVISIBLE);
		successMessageTextView.setVisibility(View.VISIBLE);
		cancelButton.setVisibility(View.INVISIBLE);
		okButton.setVisibility(View.VISIBLE);
	}	
	
    /**
     * Runs login and posting off the UI thread; its Integer progress values are the TYPE_ codes.
     */
    private class SendTweetTask extends AsyncTask<String, Integer, Integer>
    {   
    	private static final String	TAG = "TwitterProgressActivity";
    	
		@Override
		protected void onCancelled() {   
			canceled = true;
			// publishProgress is dropped once the task is canceled; this already runs on the UI thread.
			this.onProgressUpdate(TYPE_INTERRUPTION);			
		}

		@Override
		protected void onPreExecute() {                       
        }
    	
        @Override
        protected Integer doInBackground(String... tweetDetails) {
        	// Published before any network work so that the connecting label appears while login
        	// runs.
        	this.publishProgress(TYPE_CONNECTING);
        	createTwitterSender();
        	
        	try {
            	login();
    		} catch(TwitterException e){
    			 this.publishProgress(TYPE_INVALID_CREDENTIALS);
    			 return null;
    		}catch (Exception e) {        		
        		this.publishProgress(TYPE_EXCEPTION);
        		return null;
			}
        		
        	try {
				this.publishProgress(TYPE_SENDING);
					try {
						StatisticsLog.logEvent("SendTweet");
						// If Cancel was pressed before this point, the post is skipped. The later
						// sending and success codes are kept off the screen by the isCancelled
						// checks in onProgressUpdate.
						if (canceled == false){
							twitter.updateStatus(tweetDetails[0]);
						}
					} catch (TwitterException e) {
						LoggingUtil.e(TAG, "Could not publish the twitter message.", e);
						statusUpdateErrorMessage = e.getMessage();
						this.publishProgress(TYPE_EXCEPTION);
						return null;
					}
				this.publishProgress(TYPE_SENDING);
				this.publishProgress(TYPE_SUCCESS);
				return null;				
			} catch (Exception e) {
				statusUpdateErrorMessage = "Unexpected exception during tweet publishing.";
				LoggingUtil.e(TAG, "Unexpected exception during tweet publishing.", e);
				this.publishProgress(TYPE_EXCEPTION);
				return null;
			}        	
        }         
        
        @Override
        protected void onProgressUpdate(Integer ... values) {
        	TextView actionTextView = (TextView)findViewById(R.id.kmz_export_action_name);
        	TextView successMessageTextView = (TextView)findViewById(R.id.kmz_export_done_message);
	
        	// Each publishProgress call passes a single code, so only the first value is read. The
        	// progress and success cases are ignored once the task is canceled, while the
        	// interruption and invalid-credential cases always update the view.
        	switch (values[0]) {
        	case TYPE_SUCCESS:
        		if (!isCancelled()){
        			successMessageTextView.setText(R.string.TweetProgress_success);
        			showDonePopup();
        		}
                break;
        	case TYPE_EXCEPTION:		
        		if (!isCancelled()){
        			successMessageTextView.setText(statusUpdateErrorMessage);
        			successMessageTextView.setTextColor(0xff64231c);
	        		showDonePopup();
        		}	
        		break;
        	case TYPE_SENDING:
        		if (!isCancelled()){
        			actionTextView.setText(R.string.TweetProgress_action_sending);
        		}
        		break;
        	case TYPE_CONNECTING:
        		if (!isCancelled()){
        			actionTextView.setText("Connecting...");
        		}
        		break;
        	// Reached from onCancelled, where isCancelled is already true, so this case has no
        	// guard.
        	case TYPE_INTERRUPTION:
        		successMessageTextView.setText(R.string.EmailProgress_canceled);
    			showDonePopup();
    			break;
        	case TYPE_INVALID_CREDENTIALS:
        		successMessageTextView.setText(R.string.Invalid_login_message);
    			successMessageTextView.setTextColor(0xff64231c);
        		showDonePopup();
        		break;
        	}   
        }        
    }	
    
}
