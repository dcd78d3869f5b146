/*
 * Lets the user review and send a tweet of one of the three TweetType kinds, built from the
 * current location, an album export or a trip export. finishViewUpdate wires the views and
 * listeners. composeTweet then gathers the data for the intent's TWEET_TYPE and hides the editor.
 * On a worker thread it asks the matching TweetBuilder for the text and a URL, and that URL is
 * shortened. The results reach the UI thread through handler. The user can toggle the shortened
 * URL in or out of the text with the checkbox, follow a remaining-character counter, log in or out
 * of Twitter, and send, which hands the text to the progress activity.
 */
package com.fenlatro.mobile.tripjournal.twitter;

import android.content.Intent;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenlatro.mobile.tripjournal.common.BaseActivity;
import com.fenlatro.mobile.tripjournal.common.ErrorMessageActivity;
import com.fenlatro.mobile.tripjournal.common.IntentFactory;
import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.common.MeasurementsUtil;
import com.fenlatro.mobile.tripjournal.common.NavigationDecorator;
import com.fenlatro.mobile.tripjournal.common.NetworkUtils;
import com.fenlatro.mobile.tripjournal.exporter.AccountStorage;
import com.fenlatro.mobile.tripjournal.exporter.ExportType;
import com.fenlatro.mobile.tripjournal.gps.TrackRouteClient;
import com.fenlatro.mobile.tripjournal.gps.TrackRouteService;
import com.fenlatro.mobile.tripjournal.model.LocationData;
import com.fenlatro.mobile.tripjournal.model.MediaExport;
import com.fenlatro.mobile.tripjournal.newmap.MapOptionsCheckBox;
import com.fenlatro.mobile.tripjournal.persistence.MediaExportDao;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.twitter.util.URLShortenerService;
import com.fenlatro.mobile.tripjournal.twitter.util.URLShortenerServiceException;
import com.fenlatro.mobile.tripjournallite.R;
import com.teldalia.TwitterAuth;
import com.teldalia.TwitterException;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.List;

/**
 * This class represents the graphic interface for building and editing tweet messages. 
 * The editing possibilities are limited to attaching or removing the shortened URL of the tweet.
 */
public class TweetEditorActivity extends BaseActivity {

	/**
	 * Extra key telling the error activity whether it was opened from this editor.
	 */
	public static final String CALLED_FROM_TWITTER = "called_from_twitter";
	/**
	 * Extra key under which setTwitterStatus passes the final text to the progress activity.
	 */
	public static final String TWEET_MESSAGE = "TWEET_MESSAGE";
	/**
	 * Extra key whose value must be the name of a TweetType constant; composeTweet and
	 * setTweetMessage parse it with valueOf, which throws for any other string, null included.
	 */
	public static final String TWEET_TYPE = "TWEET_TYPE";
	
	private static final String TAG = "TwitterEditorActivity";
	
	/**
	 * Inserted into the checkbox label so the label names what the toggled URL points to; TRIP_URL
	 * and ALBUM_URL serve the two export branches.
	 */
	private static final String LOCATION = "location";
	private static final String TRIP_URL = "trip url";
	private static final String ALBUM_URL = "album url";
	
	/**
	 * Prefix used to find the shortened URL inside the edited text; setCheckbox and the removal
	 * path in toggleTweetMyLocationText both search for it.
	 */
	private static final String SHORT_URL = "http://bit.ly/";
	/**
	 * Length assumed for the shortened URL when it is cut out of the text.
	 */
	private static final int SHORT_URL_LENGTH = 20;
	private static final int TWEET_MAX_CHAR_NUMBER = 140;
	/**
	 * Leaves room for the URL: 118 chars + space + 20-char URL + space = 140.
	 */
	private static final int MAX_CHAR_NR_LOCATION_INCLUDED = 118;
	
	private EditText messageEditText;
	
	private String exportType;

	private Button loginButton;
	private Button tweetButton;
	private TextView myLocationTextView;
	private String shortUrl;
	private MapOptionsCheckBox tweetMyLocationCkeckBox;
	private TextView loggedInUser;
	private ProgressBar obtainLocationProgress;
	private TextView obtainLocationText;
	private TextView noLocationText;
	private TextView tweetRemainingChars;
	private TextView tweetRemainingCharsText;
	private NumberFormat nf;
	/**
	 * Set once either data path has finished; until then onResume leaves the tweet button alone,
	 * so it stays disabled while loading.
	 */
	private boolean isLocationRetrieved = false;
	/**
	 * Set only when no location could be obtained; it makes setCheckbox keep the box unchecked.
	 */
	private boolean noLocation = false;
	/**
	 * Result of the TweetBuilder: index 0 is the message text and index 1 the URL that gets
	 * shortened; written on a worker thread and read on the UI thread after a post.
	 */
	private String[] tweetInfo;
	private boolean calledFromMap = false;
	/**
	 * Id of the entity the export tweets refer to; -100 when the intent carries none.
	 */
	private int entityId;
	private String tweetType;
	/**
	 * Replaced by refreshRemainingCharsNumber; a Handler is bound to the thread that creates it,
	 * so runnables posted from the worker threads run on that thread.
	 */
	private Handler handler = new Handler();
	
	private LocationData locationData = null;
	
	@Override
	protected void finishViewUpdate(Bundle savedInstanceState) {


		entityId = getIntent().getIntExtra("ENTITY_ID", -100);

		messageEditText = (EditText) findViewById(R.id.Twitter_message_editText);
		messageEditText.setBackgroundColor(Color.TRANSPARENT);
		loginButton = (Button) findViewById(R.id.Twitter_login_button);
		tweetButton = (Button) findViewById(R.id.Send_twitter_message_button);
		myLocationTextView = (TextView) findViewById(R.id.My_location_textView);
		
		tweetMyLocationCkeckBox = (MapOptionsCheckBox) findView(R.id.tweet_my_location_checkbox);

		loginButton.setBackgroundResource(R.drawable.twitter_login_drawable);

		obtainLocationProgress = (ProgressBar) findViewById(R.id.obtain_current_location_progress);
		obtainLocationText = (TextView) findViewById(R.id.obtaining_location_text);
		noLocationText = (TextView) findViewById(R.id.no_location_text);
		tweetRemainingCharsText = (TextView) findViewById(R.id.Tweet_remaining_chars_text);

		calledFromMap = getIntent().getBooleanExtra("called_from_map", false);

		nf = NumberFormat.getIntegerInstance();
		// Pads to three digits, so 5 remaining chars show as "005".
		nf.setMinimumIntegerDigits(3);

		loggedInUser = (TextView) findViewById(R.id.logged_in_twitter_user);
		
		// Logged in means a stored Twitter token exists; the shown name comes from the stored
		// account.
		if (TwitterAuthenticationManager.getInstance().isLoggedIn(this)) {

			loggedInUser.setText(getString(R.string.Logged_in_user, new AccountStorage(getApplicationContext()).getAccount(ExportType.TWITTER).getUserName()));
		}
		// Logs out when logged in, otherwise opens the login screen; a TwitterException from
		// logout shows an error popup.
		loginButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				try {
					startLoginActivity();

				} catch (TwitterException e) {
					showPopup(R.string.Logout_problem, true);
				}
			}
		});
		
		tweetType = getIntent().getStringExtra(TWEET_TYPE);
		
		exportType = getIntent().getStringExtra("EXPORT_TYPE");
		
		tweetRemainingChars = (TextView) findViewById(R.id.Tweet_remaining_chars_count);
		tweetRemainingChars.setText(nf.format(messageEditText.getText().toString().length()));

		// Must run before the text watcher is added and before composeTweet starts its threads,
		// since both use the handler field and only the replacement handler reacts to message 0.
		refreshRemainingCharsNumber();

		tweetButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Sending is only attempted when NetworkUtils reports a network.
				if (NetworkUtils.isNetworkAvailable(TweetEditorActivity.this, true)) {
					setTwitterStatus();
				}
			}
		});


		messageEditText.addTextChangedListener(new TextWatcher() {
			
			public void afterTextChanged(Editable s) {
				// Each edit posts message 0 so the handler recomputes the remaining characters.
				handler.sendEmptyMessage(0);
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		final View.OnClickListener cbClickListener = new View.OnClickListener() {
			
			public void onClick(View v) {
				toggleTweetMyLocationText();
			}
		};
		tweetMyLocationCkeckBox.setOnClickListener(cbClickListener);

		// Runs last so all views and the replacement handler exist before any data path touches
		// them.
		composeTweet();

	}

	private void toggleTweetMyLocationText() {
		final String text = messageEditText.getText().toString();
		
		if (tweetMyLocationCkeckBox.isChecked()) {
			if (text.length() <= MAX_CHAR_NR_LOCATION_INCLUDED) {
				messageEditText.setText(text.trim() +  " " + shortUrl +  " ");
				
			} else {
				messageEditText.setText(text.substring(0, MAX_CHAR_NR_LOCATION_INCLUDED ) + " " + shortUrl + " ");
			}
		} else {
			final int index =  findMyLocationPositionInTweet(); 
			if (index >= 0) {
				final String textBefore = text.substring(0, index);
				if (text.length() >= index + SHORT_URL_LENGTH) {
					final String textAfter = text.substring(index + SHORT_URL_LENGTH);
					messageEditText.setText(textBefore.trim() + textAfter);
				} 
			}
		}
		// Keeps typing at the end after setText replaced the content.
		positionCursorToEnd();
	}
	
	private int findMyLocationPositionInTweet() {
		final int index = messageEditText.getText().toString().indexOf(SHORT_URL);
		return index;
	}

	/**
	 * Installs the handler that, on message 0, shows 140 minus the text length: 125 chars give
	 * "015", and 145 chars give "-005".
	 */
	private void refreshRemainingCharsNumber() {

		handler = new Handler() {

			public void handleMessage(Message msg) {

				switch (msg.what) {
				case 0: {
					tweetRemainingChars.setText(nf.format(TWEET_MAX_CHAR_NUMBER - messageEditText.getText().toString().length()));
				}
				break;
				default:
					break;
				}

			}
		};
	}
	
	/**
	 * Chooses the data path from tweetType. Each branch hides the editor, fills its BuildContext,
	 * builds and shortens on a new thread, then posts the display update through handler.
	 */
	private void composeTweet() {
		switch (TweetType.valueOf(tweetType)) {
		
			case CURRENT_LOCATION_TWEET: {
				final CurrentLocationBuildContext currentLocationBuildContext = new CurrentLocationBuildContext();
				
				displayViewsWhileObtainingData();
				
		
				// Runs the blocking reverse geocoding and URL shortening on a new thread rather
				// than in the callback itself.
				TrackRouteClient.getTrackRouteService().getCurrentLocation(new TrackRouteService.LocationCallback() {
		
					public void onDataReceived(Location location) {
						
						locationData = new LocationData(location);
						
						if (locationData != null) {
							new Thread(new Runnable() {
								
								public void run() {
									// Replaces the raw coordinates with city and country names, or
									// with formatted coordinates when the names are missing.
									LocationData location = adjustLocation(locationData);
									currentLocationBuildContext.setLocationData(location);
																	
									setTweetMessage(currentLocationBuildContext);
									handler.post(new Runnable() {
										
										public void run() {
											displayTweet();
											myLocationTextView.setText(getString(R.string.Tweet_checkbox_message, LOCATION));
											displayViewWhenLocationRetrieved();
										}
									});
								}
							}).start();
						}
						
					}
					
					// With no location the editor is shown empty, and the checkbox stays unchecked
					// and disabled.
					public void onDataUnavailable() {
		
						handler.post(new Runnable() {
		
							public void run() {
								displayViewWhenNoLocationRetrieved();
		
							}
						});
						
					}
				}, 10000L);
				
			}
			break;
			 case ALBUM_EXPORT_TWEET: {
					final AlbumExportBuildContext albumExportBuildContext = new AlbumExportBuildContext();

					displayViewsWhileObtainingData();
	
					// Looks up the public "TRIP" export for this entity and for the account of the
					// chosen export type; when none exists the album URL stays empty.
					final MediaExport mediaExport = PersistenceClient.getDaoFactory().getMediaExportDao().getPublicMediaExport(entityId, ExportType.valueOf(exportType), "TRIP", new AccountStorage(
							getApplicationContext()).getAccount(ExportType.valueOf(exportType)).getUserName());	
				
					String savedAlbumUrl = "";
					if (mediaExport != null) {
						savedAlbumUrl = mediaExport.getAdditionalInformation();
					}
					
					// Only the part before the first "#" is used: "abc#12" gives "abc", and ""
					// stays "".
					albumExportBuildContext.setAlbumUrl(savedAlbumUrl.split("#")[0]);
					albumExportBuildContext.setExportType(ExportType.valueOf(exportType));
					myLocationTextView.setText(getString(R.string.Tweet_checkbox_message, ALBUM_URL));
					// The counter stays hidden until displayViewWhenLocationRetrieved shows it
					// again.
					tweetRemainingChars.setVisibility(View.INVISIBLE);
					tweetRemainingCharsText.setVisibility(View.INVISIBLE);
					new Thread(new Runnable() {
						
						public void run() {
							setTweetMessage(albumExportBuildContext);
							
							handler.post(new Runnable() {
								
								public void run() {

									displayTweet();

									displayViewWhenLocationRetrieved();
								}
							});
						}
					}).start();
			}
			break;
			case SNSERVER_EXPORT_TWEET: {
					final SNServerBuildContext snServerBuildContext = new SNServerBuildContext();
					
					displayViewsWhileObtainingData();
					
					final String userName = new AccountStorage(this).getAccount(ExportType.valueOf(exportType)).getUserName();
					final MediaExportDao mDao = PersistenceClient.getDaoFactory().getMediaExportDao();
					// The trip id is read from the entity's "FACEBOOK_XML" export; without one it
					// stays empty.
					final MediaExport snServerMediaExport = mDao.getMediaExportForTrip(entityId, ExportType.valueOf(exportType), userName, "FACEBOOK_XML");
					// Facebook user id from the stored Facebook account, passed along with the
					// trip id.
					final String facebookId = new AccountStorage(this).getAccount(ExportType.FACEBOOK).getUserId();
					String tripId = "";
					if (snServerMediaExport != null) {
						tripId = snServerMediaExport.getAdditionalInformation();	
					}
					snServerBuildContext.setFacebookId(facebookId);
					snServerBuildContext.setTripId(tripId);				
					myLocationTextView.setText(getString(R.string.Tweet_checkbox_message, TRIP_URL));
					tweetRemainingChars.setVisibility(View.INVISIBLE);
					tweetRemainingCharsText.setVisibility(View.INVISIBLE);
					new Thread(new Runnable() {
						
						public void run() {
							setTweetMessage(snServerBuildContext);
							
							handler.post(new Runnable() {
								
								public void run() {
									displayTweet();
									displayViewWhenLocationRetrieved();
								}
							});
						}
					}).start();
				}
				break;
			default:
				break;
		}
	}


	/**
	 * Reverse-geocodes the coordinates to one address and returns a new LocationData that holds
	 * only latitude, longitude, city and country. The passed object also receives the geocoded
	 * names. When the lookup fails, or when either name is null, the formatted latitude and
	 * longitude strings go into the city and country slots instead.
	 */
	private LocationData adjustLocation(final LocationData locationData) {

		final Location location = locationData.toLocation();

		List<Address> addresses;
		Geocoder g = new Geocoder(getApplicationContext());

		try {

			// Blocking lookup; the only caller is the worker thread in composeTweet.
			addresses = g.getFromLocation(location.getLatitude(), location.getLongitude(), 1);

		} catch (IOException e) {
			// An IOException is logged and treated like an empty result.
			LoggingUtil.e(TAG, e.getMessage());
			addresses = null;
		}



		if (addresses != null && !addresses.isEmpty()) {
			LoggingUtil.d(TAG, "Reverse geo code data has been retrieved.");
			final Address targetAddress = addresses.get(0);

			locationData.setCity(targetAddress.getLocality());
			locationData.setCountry(targetAddress.getCountryName());
	
		}



		final String city = locationData.getCity();
		final String country = locationData.getCountry();
		final float latitude = locationData.getLatitude();
		final float longitude = locationData.getLongitude();

		final LocationData newLocationData = new LocationData();
		newLocationData.setLatitude(latitude);
		newLocationData.setLongitude(longitude);


		if (city == null || country == null) {
			newLocationData.setCity(MeasurementsUtil.getLatitudeString(latitude,getApplicationContext()));
			newLocationData.setCountry(MeasurementsUtil.getLongitudeString(longitude,getApplicationContext()));
		} else {
			newLocationData.setCity(city);
			newLocationData.setCountry(country);
		}

		return newLocationData;

	}


	/**
	 * Opens the error activity with the message resource and the CALLED_FROM_TWITTER flag.
	 */
	private void showPopup(int resourceId, boolean fromTweetEditor) {
		final Intent intent = IntentFactory.getInstance().createIntent(this, IntentFactory.ERROR_MESSAGE_ACTIVITY);
		intent.putExtra(ErrorMessageActivity.MESSAGE_KEY, resourceId);
		intent.putExtra(CALLED_FROM_TWITTER, fromTweetEditor);
		startActivity(intent);
	}

	/**
	 * Resyncs after returning from the login, error or progress screens: the login label, the
	 * tweet button once data is ready, the checkbox from the text, and the counter.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		initLoginButton();

		if (isLocationRetrieved) {
			initTweetButton();
		}
		setCheckbox();
		tweetRemainingChars.setText(nf.format(TWEET_MAX_CHAR_NUMBER - messageEditText.getText().toString().length()));

	}
	
	/**
	 * The checkbox shows whether the text currently contains SHORT_URL, except that a missing
	 * location forces it off.
	 */
	private void setCheckbox() {
		if (noLocation) {
			tweetMyLocationCkeckBox.setChecked(false);
		} else {
			final String message = messageEditText.getText().toString();
			LoggingUtil.d(TAG, "tweet: " + message);
			if (message.indexOf(SHORT_URL) >= 0) {
				
				tweetMyLocationCkeckBox.setChecked(true);
			} else {
				tweetMyLocationCkeckBox.setChecked(false);
			}
		}
	}
	
	private void positionCursorToEnd() {
		final Editable editable = messageEditText.getText();
        final int position = editable.length();
        Selection.setSelection(editable, position);
	}
	
	/**
	 * The label reads logout when a token is stored, login otherwise.
	 */
	private void initLoginButton() {
		if (TwitterAuthenticationManager.getInstance().isLoggedIn(getApplicationContext())) {
			loginButton.setText(getText(R.string.Settings_popup_logout_button_text));
		} else {
			loginButton.setText(getText(R.string.Settings_popup_login_button_text));
		}
	}
	
	/**
	 * Sending needs a stored Twitter token; without one the user name is cleared and the button
	 * disabled.
	 */
	private void initTweetButton() {
		if (TwitterAuthenticationManager.getInstance().isLoggedIn(getApplicationContext())) {
			loggedInUser.setText(getString(R.string.Logged_in_user, new AccountStorage(getApplicationContext()).getAccount(ExportType.TWITTER).getUserName()));
			tweetButton.setEnabled(true);

		} else {
			loggedInUser.setText("");
			tweetButton.setEnabled(false);
		}
	}


	/**
	 * Starts the library's TwitterAuth screen in a new task.
	 */
	private void startTwitterLogin() {
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClass(getApplicationContext(), TwitterAuth.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/**
	 * Does nothing without a network. When logged in, it deletes the stored Twitter account and
	 * resets the user name, the login label and the tweet button. Otherwise it opens the login
	 * screen, and onResume updates the controls on return.
	 */
	private void startLoginActivity() throws TwitterException {

		if (!NetworkUtils.isNetworkAvailable(this, true)) {
			return;
		}

		if (TwitterAuthenticationManager.getInstance().isLoggedIn(getApplicationContext())) {
			TwitterAuthenticationManager.getInstance().logout(getApplicationContext());
			loggedInUser.setText("");
			loginButton.setText(getText(R.string.Settings_popup_login_button_text));
			tweetButton.setEnabled(false);
		} else {
			try {
				startTwitterLogin();
			} catch (Exception e) {
				loginButton.setText(getText(R.string.Settings_popup_logout_button_text));
			}
		}
	}

	@Override
	protected int[] getBackgrounds() {																				
		return new int[] {R.drawable.book_background_left, R.drawable.book_background_right};
	}

	@Override
	protected int getContentViewId() {
		return R.layout.tweet_editor;
	}

	@Override
	protected int getLayoutId() {
		return R.id.tweet_editor_layout;
	}


	@Override
	protected NavigationDecorator getNavigationDecorator() {

		NavigationDecorator.NavigationItem previousItem = new NavigationDecorator.NavigationItem();
		previousItem.targetIntent = IntentFactory.PREVIOUS_SCREEN_INTENT;
		if (calledFromMap) {
			previousItem.targetLabel = getString(R.string.Cancel_label);
		}


		return new NavigationDecorator(getText(R.string.TweetEditor_title).toString(), null);
	}

	/**
	 * Rejects empty or whitespace-only text with a popup. Text longer than 140 chars is cut, so
	 * 150 chars send only chars 0 to 139, under the TWEET_MESSAGE extra.
	 */
	private void setTwitterStatus() {

		final String text = messageEditText.getText().toString();

		if (text.length() == 0 || text.trim().length() == 0) {
			showPopup(R.string.Tweet_not_valid, false);
			return;
		}

		final String message = text.length() > TWEET_MAX_CHAR_NUMBER ? text.substring(0, TWEET_MAX_CHAR_NUMBER) : text;

		final Intent intent = IntentFactory.getInstance().createIntent(getApplicationContext(), IntentFactory.TWITTER_PROGRESS_ACTIVITY);
		intent.putExtra(TWEET_MESSAGE, message);
		startActivity(intent);

	}


	/**
	 * Shows the built tweet text followed by the shortened URL in the editor.
	 */
	private void displayTweet() {

		// shortUrl is null when building or shortening failed before assigning it; otherwise the
		// text becomes "message url " and setCheckbox checks the box if it contains SHORT_URL.
		if (shortUrl != null) {
			messageEditText.setText(tweetInfo[0] + " " + shortUrl + " ");
			positionCursorToEnd();
			setCheckbox();
		}
	}
	

	/**
	 * Builds the tweet text and the shortened URL for the given build context.
	 * On failure an error popup is shown and the editor is closed.
	 * 
	 * @param buildContext
	 */
	private void setTweetMessage(BuildContext buildContext) {
		try {
			// Runs on a worker thread; the builder is picked from the factory map by tweetType.
			TweetBuilder tweetBuilder = TweetMessageBuilderFactory.getTweetMessageBuilder(TweetType.valueOf(tweetType));

			tweetInfo = tweetBuilder.buildTweetMessage(buildContext, this);

			// shortUrl is assigned only after building and shortening both succeed.
			shortUrl = new URLShortenerService(this).shortenUrl(tweetInfo[1]);

		} catch (URLShortenerServiceException e) {
			showPopup(R.string.Build_tweet_error, true);
			LoggingUtil.e(TAG, e.getMessage());
			finish();
		} catch (TwitterException e) {
			showPopup(R.string.LocationData_error, true);
			finish();
		} catch (Exception e) {
			showPopup(R.string.Build_tweet_error, true);
			finish();
		}

	}

	/**
	 * Shows an empty editor; the checkbox stays disabled from displayViewsWhileObtainingData. The
	 * tweet button enabled here is then set by initTweetButton, which enables it only when logged
	 * in.
	 */
	private void displayViewWhenNoLocationRetrieved() {

		noLocationText.setVisibility(View.VISIBLE);
		obtainLocationProgress.setVisibility(View.INVISIBLE);
		obtainLocationText.setVisibility(View.INVISIBLE);
		messageEditText.setVisibility(View.VISIBLE);
		messageEditText.setText("");
		loginButton.setEnabled(true);
		tweetButton.setEnabled(true);
		tweetMyLocationCkeckBox.setChecked(false);
		tweetRemainingChars.setVisibility(View.VISIBLE);
		tweetRemainingCharsText.setVisibility(View.VISIBLE);
		isLocationRetrieved = true;
		noLocation = true;
		initTweetButton();
		initLoginButton();
	}

	/**
	 * Shows the built tweet and enables the checkbox; like the failure path, it marks the data as
	 * retrieved so onResume manages the tweet button from then on.
	 */
	private void displayViewWhenLocationRetrieved() {

		noLocationText = (TextView) findViewById(R.id.no_location_text);
		
		noLocationText.setVisibility(View.INVISIBLE);
		obtainLocationProgress.setVisibility(View.INVISIBLE);
		obtainLocationText.setVisibility(View.INVISIBLE);
		messageEditText.setVisibility(View.VISIBLE);
		loginButton.setEnabled(true);
		tweetMyLocationCkeckBox.setEnabled(true);
		tweetRemainingChars.setVisibility(View.VISIBLE);
		tweetRemainingCharsText.setVisibility(View.VISIBLE);
		isLocationRetrieved = true;
		initTweetButton();
		initLoginButton();

	}
	
	/**
	 * Hides the editor and disables every control while data is gathered; the editor is emptied so
	 * no earlier text remains.
	 */
	private void displayViewsWhileObtainingData() {

		noLocationText.setVisibility(View.INVISIBLE);
		obtainLocationProgress.setVisibility(View.VISIBLE);
		obtainLocationText.setVisibility(View.VISIBLE);
		messageEditText.setVisibility(View.INVISIBLE);
		messageEditText.setText("");
		loginButton.setEnabled(false);
		tweetButton.setEnabled(false);
		tweetMyLocationCkeckBox.setEnabled(false);
		tweetRemainingChars.setVisibility(View.INVISIBLE);
		tweetRemainingCharsText.setVisibility(View.INVISIBLE);

	}
	


}
