/*
 * Activity that runs the Twitter OAuth sign-in inside a WebView. A background task fetches a
 * request token and loads its authentication page. Navigation is watched for the callback prefix,
 * and a second task exchanges the oauth_verifier for an access token, saves an Account under
 * ExportType.TWITTER and finishes. requestToken is written by the first task and read by the
 * second. Progress and error dialogs are tracked in currentDialog, whose synchronized show and
 * dismiss methods are called from both background and UI threads.
 */
package com.teldalia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.exporter.Account;
import com.fenlatro.mobile.tripjournal.exporter.AccountStorage;
import com.fenlatro.mobile.tripjournal.exporter.ExportType;
import com.fenlatro.mobile.tripjournallite.R;
import com.teldalia.http.AccessToken;
import com.teldalia.http.RequestToken;

public class TwitterAuth extends Activity {

	private static final String TAG = "TwitterAuth";

	/**
	 * This address is never actually loaded: any navigation whose URL starts with it is
	 * intercepted.
	 */
	private static final String callback = "http://callback.example/success";

	private WebView browser;
	private RequestToken requestToken;

	/**
	 * Dialog ids passed to the framework's showDialog(int) and matched against currentDialog.id.
	 */
	protected final int PROGRESS_DIALOGUE = 1;
	protected final int ERROR_DIALOGUE = 2;
	protected final int INFO_DIALOGUE = 3;

	private DialogContent currentDialog;

	/**
	 * Matched anywhere in the callback URL to detect a refused authorization.
	 */
	private static final String denied = "denied";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.twitter_auth);

		browser = (WebView) findViewById(R.id.browser);
		WebSettings settings = browser.getSettings();
		// JavaScript is enabled for the login page, while saved passwords and form data are turned
		// off.
		settings.setJavaScriptEnabled(true);
		settings.setSavePassword(false);
		settings.setSaveFormData(false);

		// The page is loaded later through runOnUiThread, and that runnable cannot run before
		// onCreate returns, so the WebViewClient below is already installed by then.
		getAuthorizationUrl();

		browser.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(final WebView view, final String url,
					final Bitmap favicon) {
				// Sends each page start through the same check, so the callback is caught by
				// whichever hook sees it.
				shouldOverrideUrlLoading(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(final WebView view,
					final String url) {

				boolean override = url.startsWith(callback);
				if (override) {
					// Hides the view and blanks it so the callback page is never shown.
					browser.setVisibility(View.INVISIBLE);
					browser.stopLoading();
					browser.loadUrl("about:blank");
					// A refusal closes the activity without saving any account.
					if (url.contains(denied)) {
						Log.i(TAG, "User denied twitter permission");
						dismissCurrentDialog();
						finish();
					} else {
						getAuthorizationToken(url);
					}
				}
				return override;
			}
		});
		if (savedInstanceState != null) {
			browser.restoreState(savedInstanceState);
			browser.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		final WebView mWebView = (WebView) findViewById(R.id.browser);
		mWebView.saveState(outState);
	}

	/**
	 * Obtain an authorization URL from Twitter that the user can use to
	 * authorize the application to use their Twitter information. This URL is
	 * opened in a WebView.
	 */
	private void getAuthorizationUrl() {
		showDialog(new DialogContent(
				getString(R.string.fetching_request_token), PROGRESS_DIALOGUE));
		// Each task builds its own Twitter instance with the consumer key and secret from string
		// resources.
		final Twitter twitter = new Twitter();
		// Set the consumer key and secret which uniquely identifies the
		// App
		twitter.setOAuthConsumer(
				getString(R.string.Twitter_application_consumer_key),
				getString(R.string.Twitter_application_consumer_secret));

		// Get the request token using the call back url. The request token is
		// used to identify the user to twitter when they authenticate the app
		AsyncTask<Void, Void, Void> getRequestToken = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(final Void... params) {
				try {
					requestToken = twitter.getOAuthRequestToken(callback);
					LoggingUtil.d(TAG, "Authorization URL has been retrieved with sucess");
					// Runs on the background thread; dismissCurrentDialog is synchronized for that
					// reason.
					dismissCurrentDialog();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// WebView calls must run on the UI thread, so the load is posted
							// there.
							browser.loadUrl(requestToken
									.getAuthenticationURL()
									+ "&force_login=true");
							browser.setVisibility(View.VISIBLE);
						}
					});
				} catch (Exception e) {
					LoggingUtil.e(TAG,
							"Could not get the AuthorizationUrl", e);
					showError(e);
				}
				return null;
			}
		};
		getRequestToken.execute();
	}

	private void getAuthorizationToken(final String callBackUrl) {
		final Twitter twitter = new Twitter();
		twitter.setOAuthConsumer(
				getString(R.string.Twitter_application_consumer_key),
				getString(R.string.Twitter_application_consumer_secret));
		showDialog(new DialogContent(
				getString(R.string.fetching_access_token), PROGRESS_DIALOGUE));
		Log.d(TAG, "Extract Auth Token from callback URL");
		AsyncTask<Void, Void, Void> getAccessToken = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(final Void... params) {

				try {
					// The verifier comes from the callback URL's oauth_verifier query parameter.
					AccessToken accessToken = twitter.getOAuthAccessToken(
							requestToken,
							Uri.parse(callBackUrl).getQueryParameter(
									"oauth_verifier"));

					// Saves the screen name, the user id as text, the token and the token secret,
					// and leaves the other slots null.
					Account account = new Account(accessToken.getScreenName(),
							accessToken.getUserId() + "", null, accessToken
									.getToken(), null, accessToken
									.getTokenSecret(), null);
	
					new AccountStorage(TwitterAuth.this).save(account,
							ExportType.TWITTER);
					Log.i(TAG, "Log in performed with success");
					dismissCurrentDialog();
					finish();
				} catch (Exception e) {
					showError(e);
				}
				return null;
			}
		};

		getAccessToken.execute();
	}

	/**
	 * Logs the failure, then posts an error dialog with the exception message to the UI thread.
	 */
	private void showError(final Exception ex) {
		Log.e(TAG, "An exception has occured", ex);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showDialog(new DialogContent(ex.getMessage(), ERROR_DIALOGUE));
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog result = null;
		// Returns null when the requested id is not the current dialog's id, so a stale request
		// builds nothing.
		if (this.currentDialog != null && this.currentDialog.id != id) {
			Log.d(TAG,
					"Dialog could not be displayed. The dialog id is different than the current dialog id!!");
		} else {
			switch (id) {
			case PROGRESS_DIALOGUE:
				result = new ProgressDialog(this);

				((ProgressDialog) result).setIndeterminate(true);
				((ProgressDialog) result).setMessage(this.currentDialog.msg);
				break;
			case ERROR_DIALOGUE:
				final AlertDialog alert = new AlertDialog.Builder(this)
						.create();
				alert.setCancelable(true);
				alert.setTitle("Error");
				alert.setMessage(currentDialog.msg);
				alert.setIcon(android.R.drawable.ic_dialog_alert);
				alert.setButton(DialogInterface.BUTTON_POSITIVE, "Cancel",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									final DialogInterface dialog, final int which) {
								alert.cancel();
							}
						});
				result = alert;
				break;
			case INFO_DIALOGUE:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				final AlertDialog info = builder.create();
				info.setIcon(android.R.drawable.ic_dialog_info);
				info.setCancelable(true);
				info.setTitle("Info");
				info.setMessage(currentDialog.msg);
				info.setButton(DialogInterface.BUTTON_POSITIVE, "Ok",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									final DialogInterface dialog, final int which) {
								info.cancel();
							}
						});
				info.setIcon(android.R.drawable.ic_dialog_info);
				result = info;
				break;
			default:
				// Unknown ids fall back to the default Activity behaviour.
				result = super.onCreateDialog(id);
				break;
			}
		}
		return result;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		// ProgressDialog is a subclass of AlertDialog, so the cast below holds for all three ids.
		super.onPrepareDialog(id, dialog);
		// A managed dialog is built once per id and then reused, so it gets the current text here.
		if (this.currentDialog != null && this.currentDialog.id == id) {
			((AlertDialog) dialog).setMessage(this.currentDialog.msg);
		}
	}

	/**
	 * Dismisses any open dialog first, so at most one is shown. The dialog is not shown while the
	 * activity is finishing, but it is still recorded.
	 */
	synchronized protected void showDialog(final DialogContent dialogContent) {
		dismissCurrentDialog();
		this.currentDialog = dialogContent;
		if (!this.isFinishing()) {
			showDialog(this.currentDialog.id);
		}
	}

	synchronized protected void dismissCurrentDialog() {
		if (this.currentDialog != null) {
			try {
				// currentDialog is cleared only when the dismiss succeeds. If the framework
				// rejects the id, the warning is logged and the old content stays in place.
				dismissDialog(this.currentDialog.id);
				this.currentDialog = null;
			} catch (IllegalArgumentException e) {
				Log.w(TAG,
						"Wrong dialog has been dismissed: " + e.getMessage());
			}
		}
	}

	/**
	 * Pairs a dialog's message with its id, so that creation and preparation can read the text.
	 */
	protected static class DialogContent {
		String msg;
		int id;

		public DialogContent(final String msg, final int id) {
			this.msg = msg;
			this.id = id;
		}
	}
}
