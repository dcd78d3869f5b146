package com.fenlatro.mobile.tripjournal.menu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import com.fenlatro.mobile.tripjournal.TripJournalApplication;
import com.fenlatro.mobile.tripjournal.common.BaseActivity;
import com.fenlatro.mobile.tripjournal.common.CleanupUtils;
import com.fenlatro.mobile.tripjournal.common.IntentFactory;
import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.common.MarketStoreProfile;
import com.fenlatro.mobile.tripjournal.common.NavigationDecorator;
import com.fenlatro.mobile.tripjournal.common.NumberOfTripsStatisticsHandler;
import com.fenlatro.mobile.tripjournal.common.PropertiesUtil;
import com.fenlatro.mobile.tripjournal.gps.TrackRouteClient;
import com.fenlatro.mobile.tripjournal.license.NewTripCreationDispatcher;
import com.fenlatro.mobile.tripjournal.model.LocationData;
import com.fenlatro.mobile.tripjournal.model.Track;
import com.fenlatro.mobile.tripjournal.model.Trip;
import com.fenlatro.mobile.tripjournal.persistence.DaoFactory;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.persistence.sql.ContentProviderBase;
import com.fenlatro.mobile.tripjournal.persistence.sql.SQLBuilderFactory;
import com.fenlatro.mobile.tripjournal.photo.image.gallery.MiniThumbFile;
import com.fenlatro.mobile.tripjournal.services.MediaServiceClient;
import com.fenlatro.mobile.tripjournallite.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Activity displaying the options for the main menu.
 * 
 * 
 */
public class MainMenuActivity extends BaseActivity {
	

	/** DEMO_CODE_CHECKED */
	public static final String DEMO_CODE_CHECKED = "DEMO_CODE_CHECKED";
	/** DEMO_REQUEST_CODE */
	public static final int DEMO_REQUEST_CODE = 1119;
	
	/**
	 * Key and preferences file name under which a successful market authorization is stored.
	 */
	public static final String MARKET_CODE_CHECKED = "MARKET_CODE_CHECKED";
	/** MARKET_REQUEST_CODE */
	public static final int MARKET_REQUEST_CODE = 1118;

	/** The log tag */
	private static final String TAG = "MainMenuActivity";
	/** The trip name */
	public static final String TRIP_NAME_NEW_TRIP_MAP_VIEW = "TRIP_NAME_NEW_TRIP_MAP_VIEW";
	/** The Trip entity. **/
	public static final String TRIP_ENTITY = "Trip";
	/** Start the current trip */
	private ImageButton continueTripButton;
	/** Button for new trip. */
	private ImageButton newTripButton;
	/** Settings button. */
	private ImageButton settingsButton;
	/** The button for trip archive. */
	private ImageButton tripArchive;
	/** The help button. */
	private ImageButton userGuide;
	/** The feedback button. */
	private ImageButton feedback;
	/** The button which starts the purchase process */
	private ImageButton buyTripsButton;
	/** true if the application is authorized. */
	private boolean authorized = false;
	/** true after initialization was succesfull */
	private boolean initDone = false;
	/** true if the user has been presented with the message regarding the free space on SD card */
	private boolean freeSpaceNotificationDisplayed = false;

	/** Menu item id: database backup */
	protected static final int MENU_DATABASE_BACKUP = 10;
	/** Menu item id: database restore */
	protected static final int MENU_DATABASE_RESTORE = 20;
	/** Menu item id: enable SQL logging */
	protected static final int MENU_ENABLE_SQL_LOGGING = 30;
	/** Menu item id: add route from file */
	protected static final int MENU_ADD_ROOUTE = 40;
	/** Menu item id: use mock GPS */
	protected static final int MENU_USER_MOCK_GPS = 50;
	/** Menu item id: send log */
	protected static final int MENU_SEND_LOG = 60;
	
	/** The backup folder. */
	private static final String BACKUP_FOLDER = TripJournalApplication.APPLICATION_FOLDER
			+ "/backup";
	
	/** The name of the trip journal database file. */
	private static final String DATABASE_FILE_NAME = "tripjournal.db";
	
	/** The 'the SD card is not mounted' request code. */
	private static final int SD_CARD_NOT_MOUNTED = 1120;
	/** The 'out of space' request code. */
	private static final int OUT_OF_STORAGE = 1121;
	
	/**
	 * Compared with TripJournalApplication.getAvailableStorage(); below this the low-space notice
	 * is shown once.
	 */
	private static final int SD_CARD_FREE_SPACE_LIMIT = 50;
	
	/**
	 * Minimum number of trips before the rating popup is offered.
	 */
	private static final int MIN_TRIP_NO_FOR_RATING = 3;
	
	/** reference to the 'New release notes' dialog */
	private AlertDialog releaseNotesDialog;
	
	/** reference to the 'Market Rating Dialog' dialog */
	private AlertDialog ratingDialog;
	
	/**
	 * Set when the release notes are not due, which allows onResume to offer the rating popup.
	 */
	private boolean shouldDisplayRatingPopup = false;

	/**
	 * No op.
	 */
	public MainMenuActivity() {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void finishViewUpdate(Bundle savedInstanceState) {
		// Authorization is needed only when the market profile asks for a code; otherwise the menu
		// counts as authorized from the start and onResume initializes it at once.
		if(PropertiesUtil.getMarket().needsAuthorizationCode(this)) {
			authorized = false;
		} else {
			authorized = true;
		}

		// The main menu is the root screen at index 0; every screen started from here gets
		// activityIndex + 1 as CURRENT_ACTVITY_INDEX.
		activityIndex = 0;

		
		
		continueTripButton = (ImageButton) findViewById(R.id.ContinueTrip_button);
		settingsButton = (ImageButton) findViewById(R.id.Settings_button);
		newTripButton = (ImageButton) findViewById(R.id.NewTrip_button);
		tripArchive = (ImageButton) findViewById(R.id.TripArchive_button);
		userGuide = (ImageButton) findViewById(R.id.UserGuide_button);
		feedback = (ImageButton) findViewById(R.id.mms_feedback_button);
		buyTripsButton = (ImageButton) findViewById(R.id.Buy_button);

	}

	
	/**
	 * Performs onCreate operations after authorization.
	 */
	private void performInitialization() {
		// Runs at most once per activity instance and only after authorization, so repeated
		// onResume calls neither re-register the listeners nor show the GPS prompt again.
		if(!initDone && authorized) {

			tripArchive.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					startArchive();
				}
			});
			newTripButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					NewTripCreationDispatcher.getInstance().dispatchTripCreation(MainMenuActivity.this);
				}
			});
			continueTripButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startCurrentTrip();
				}
			});
			settingsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					startSettingsActivity();
				}
			});
			userGuide.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startUserGuide();
				}
			});
			feedback.setOnClickListener(new View.OnClickListener(){
				/** {@inheritDoc} */
				@Override
				public void onClick(View v) {
					Intent sfa = IntentFactory.getInstance().
							createIntent(MainMenuActivity.this.getApplicationContext(), IntentFactory.SEND_FEEDBACK_ACTIVITY);
					startActivity(sfa);	
				}
			});

			buyTripsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					promptInAppBillingFeature();
				}
			});

			LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
			if (locationManager != null) {
				// Check if GPS is enabled. If not, ask the user if he wants to enable the GPS.
				if (!locationManager
						.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setNegativeButton("No", null);
					builder.setMessage(R.string.GPS_disabled);
					builder
							.setPositiveButton("Yes",
									new DialogInterface.OnClickListener() {
										// click listener for the positive
										// button of the dialog
										public void onClick(
												DialogInterface dialog,
												int which) {
											startActivity(new Intent(
													Settings.ACTION_LOCATION_SOURCE_SETTINGS));
										}
									});
					Dialog dialog = builder.create();
					dialog.show();
				}
			}
			
			// Set only after the listeners and the GPS check, so an unauthorized resume leaves
			// every button without a listener.
			initDone = true;
		}
	}
	
	/**
	 * Displays the release notes, if they have not been shown yet for this version.
	 */
	private void displayReleaseNotes() {

		final ReleaseNotesManager releaseNotesManager = new ReleaseNotesManager(this);
		// When a new application version is detected, the stored "already shown" state is cleared
		// so the notes for that version show once.
		if (releaseNotesManager.isUpdateAvailable()) {
			releaseNotesManager.removePreferences();
		}
		
		boolean isReleaseNotesDisplayedForFirstTime = releaseNotesManager.shouldDisplayReleaseNotes();
		if (isReleaseNotesDisplayedForFirstTime) {
			
			String[] releaseNotesInfo = releaseNotesManager.getReleaseNotes();
			// Index 0 holds the dialog title (the version) and index 1 holds the notes text.
			String releaseVersion = releaseNotesInfo[0];
			String releaseNotes = releaseNotesInfo[1];
		
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(releaseVersion)
				   .setMessage(releaseNotes)
				   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which){
						// The notes are marked as shown only when OK is pressed. If the dialog is
						// dismissed in onPause, it appears again on the next resume.
						releaseNotesManager.updateDisplayReleaseNotes();
						releaseNotesManager.updateApplicationVersion();
						
						// Once the notes are closed, the rating popup follows right away, under
						// the same market and trip-count rules as in onResume.
						int tripCount = PersistenceClient.getDaoFactory().getTripDao().getTripCount();
						if (PropertiesUtil.getMarket().equals(MarketStoreProfile.ANDROID_MARKET)
								&& tripCount >= MIN_TRIP_NO_FOR_RATING) {
							displayRatingPopup();
						}
					}
				   });
		
			releaseNotesDialog = dialog.show();
		} else {
			// Once set, this flag stays true for the life of the activity.
			shouldDisplayRatingPopup = true;
		}

	}	
	
	/**
	 * Displays the market rating popup, if it has not been shown yet for this version.
	 */
	private void displayRatingPopup() {

		final MarketRatingManager marketRatingManager = new MarketRatingManager(this);
		if (marketRatingManager.isUpdateAvailable()) {
			marketRatingManager.removePreferences();
		}
		
		boolean isMarketRatingDisplayedForFirstTime = marketRatingManager.shouldDisplayRatingPopup();
		if (isMarketRatingDisplayedForFirstTime) {
			
			// For this manager, getReleaseNotes returns the popup title at index 0 and the message
			// at index 1.
			String[] ratingInfo = marketRatingManager.getReleaseNotes();
			String title = ratingInfo[0];
			String message = ratingInfo[1];
		
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(title)
				   .setMessage(message)
				   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
			
						@Override
						public void onClick(DialogInterface dialog, int which) {
							marketRatingManager.updateDisplayMarketRatingPopup();
							marketRatingManager.updateApplicationVersion();
							// start Google Play market
							MarketUtil.goToMarket(MainMenuActivity.this);
							
						}
				   }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Cancel records the popup as shown just as OK does, so declining stops it
					// until the manager reports an update. The dialog is not cancelable, so one of
					// the two buttons must be pressed.
					marketRatingManager.updateDisplayMarketRatingPopup();
					marketRatingManager.updateApplicationVersion();
				}
			}).setCancelable(false);
		
			ratingDialog = dialog.show();
		}

	}	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an explicit RESPONSE of 0 authorizes; a missing extra falls back to -1. Success is
		// kept in a preferences file whose name is the same as its key.
		if(DEMO_REQUEST_CODE == requestCode) {
			SharedPreferences.Editor editor;
			int responseCode = -1;
			switch (resultCode) {
			case RESULT_OK:
				responseCode = data.getIntExtra("RESPONSE", -1);
				if(responseCode == 0) {
					editor = getSharedPreferences(DEMO_CODE_CHECKED, MODE_PRIVATE).edit();
					editor.putBoolean(DEMO_CODE_CHECKED, true);
					editor.commit();
					Log.d("Demo", "Authorization succeded.");
					authorized = true;
				}

				break;
			
			default:
				break;
			}
		} else if(SD_CARD_NOT_MOUNTED == requestCode) {
			switch (resultCode) {
			case RESULT_OK:
				finish();
				break;
			default:
				// do nothing
				break;
			}
		} else if(MARKET_REQUEST_CODE == requestCode) {
			SharedPreferences.Editor editor;
			int responseCode = -1;
			switch (resultCode) {
			case RESULT_OK:
				responseCode = data.getIntExtra("RESPONSE", -1);
				if(responseCode == 0) {
					editor = getSharedPreferences(MARKET_CODE_CHECKED, MODE_PRIVATE).edit();
					editor.putBoolean(MARKET_CODE_CHECKED, true);
					editor.commit();
					Log.d("Market", "Authorization succeeded.");
					authorized = true;
				}

				break;
			// A cancelled market authorization closes the menu. The case then falls through into
			// default, which only breaks.
			case RESULT_CANCELED:
				finish();
				
			default:
				break;
			}
		}
	}
	
	/**
	 * Start the authorization process after a 500ms interval.
	 */
	private void performAuthorization() {
		// Authorization starts on a worker thread after a 500 ms delay. Its result comes back
		// through onActivityResult, which Android runs before the next onResume, so the authorized
		// flag is already set when performInitialization is reached.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(500);
					PropertiesUtil.getMarket().performAuthorization(MainMenuActivity.this);
				} catch (Exception e) {
					LoggingUtil.e(TAG, "An exception has occured", e);
				}
			}
		});
		t.start();
	}
	
	@Override
	protected void onResume() {
		LoggingUtil.d(TAG, "onResume");
		super.onResume();
		
		// The unauthorized path skips all button and storage handling, but the release notes and
		// the rating popup below still run.
		if (!authorized && PropertiesUtil.getMarket().needsAuthorizationCode(this)) {
			performAuthorization();
		} else {
			
			performInitialization();
			
			Trip trip = PersistenceClient.getDaoFactory().getTripDao()
					.getCurrentTrip();
			// A continue action is offered only while a current trip exists.
			if (trip != null) {
				showContinueButton();
			} else {
				hideContinueButton();
			}
	
			int archivedTripsNr = PersistenceClient.getDaoFactory().getTripDao()
					.getArchivedTripCount();
			// With zero archived trips there is nothing to browse, so the archive button is
			// disabled.
			if (archivedTripsNr == 0) {
				disableArchiveButton();
			} else {
				enableArchiveButton();
			}
			
			// This runs after the trip and archive checks, so disabling the buttons here overrides
			// the states set above. The buy button is not in the disabled list. The others are
			// enabled first, so a card inserted since the last resume unlocks them again.
			newTripButton.setEnabled(true);
			settingsButton.setEnabled(true);
			feedback.setEnabled(true);
			userGuide.setEnabled(true);
			if(!TripJournalApplication.hasStorage()) {
				// notify the user that there is no external storage available.
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// The notice is delayed by one second so it opens over the menu once
							// the menu is on screen. Its result is handled by the
							// SD_CARD_NOT_MOUNTED branch of onActivityResult.
							Thread.sleep(1000);
							Intent intent = IntentFactory.getInstance().createIntent(
									MainMenuActivity.this, IntentFactory.NOTIFICATION_ACTIVITY);
							intent.putExtra("StorageNotificationType", NotificationActivity.Notification.SD_CARD_NOT_MOUNTED.name());
							MainMenuActivity.this.startActivityForResult(intent, SD_CARD_NOT_MOUNTED);
						} catch (Exception e) {
							LoggingUtil.e(TAG, "An exception has occured", e);
						}

					}
				});
				t.start();
			
				// disable other buttons, the user must first insert the SD card.
				newTripButton.setEnabled(false);
				tripArchive.setEnabled(false);
				continueTripButton.setEnabled(false);
				settingsButton.setEnabled(false);
				feedback.setEnabled(false);
				userGuide.setEnabled(false);
			} else if(TripJournalApplication.getAvailableStorage() < SD_CARD_FREE_SPACE_LIMIT && !freeSpaceNotificationDisplayed) {
				// notify the user that the free storage space is low.
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(1000);
							Intent intent = IntentFactory.getInstance().createIntent(
									MainMenuActivity.this, IntentFactory.NOTIFICATION_ACTIVITY);
							intent.putExtra("StorageNotificationType", NotificationActivity.Notification.OUT_OF_STORAGE.name());
							// No branch in onActivityResult handles OUT_OF_STORAGE, so whatever
							// this notice returns is ignored.
							MainMenuActivity.this.startActivityForResult(intent, OUT_OF_STORAGE);
						} catch (Exception e) {
							LoggingUtil.e(TAG, "An exception has occured", e);
						}

					}
				});
				t.start();
				
				// Set right after the thread is started, so the low-space notice appears at most
				// once per activity instance, however often the menu resumes.
				freeSpaceNotificationDisplayed = true;
			}
			
		}
		// Release notes are checked on every resume. If they are not due, they set
		// shouldDisplayRatingPopup so the rating check below can run directly.
		displayReleaseNotes();
		
		// show rating popup
		int tripCount = PersistenceClient.getDaoFactory().getTripDao().getTripCount();
		// The rating popup appears only under the ANDROID_MARKET profile and with at least
		// MIN_TRIP_NO_FOR_RATING trips, for example 3 or more.
		if (PropertiesUtil.getMarket().equals(MarketStoreProfile.ANDROID_MARKET)
				&& tripCount >= MIN_TRIP_NO_FOR_RATING
				&& shouldDisplayRatingPopup) {
			displayRatingPopup();
		}

		
		NumberOfTripsStatisticsHandler handler = new NumberOfTripsStatisticsHandler(this);
		handler.handleNumberOfTrips();
	}
	
	/**
	 * Shows the <code>Continue Journey</code> button.
	 */
	private void showContinueButton() {
		// Only the enabled state changes; the button stays visible.
		continueTripButton.setEnabled(true);
	}

	/**
	 * Disable the <code>Trip Archive</code> button.
	 */
	private void disableArchiveButton() {
		tripArchive.setEnabled(false);
	}

	/**
	 * Enable the <code>Trip Archive</code> button.
	 */
	private void enableArchiveButton() {
		tripArchive.setEnabled(true);
	}

	/**
	 * Hides the <code>Continue Journey</code> button.
	 */
	private void hideContinueButton() {
		// Only the enabled state changes; the button stays visible.
		continueTripButton.setEnabled(false);
	}

	/** {@inheritDoc} */
	@Override
	protected int[] getBackgrounds() {
		// Two images, the left and right halves of the book background.
		return new int[] { R.drawable.book_background_left,
				R.drawable.book_background_right };
	}

	/** {@inheritDoc} */
	@Override
	protected int getContentViewId() {
		return R.layout.main_menu;
	}

	/** {@inheritDoc} */
	@Override
	protected int getLayoutId() {
		return R.id.MainMenuLayout;
	}

	/** {@inheritDoc} */
	@Override
	protected NavigationDecorator getNavigationDecorator() {
		return new NavigationDecorator(getString(R.string.main_menu_title),
				null);
	}

	/**
	 * Start Settings Activity for the user to change values
	 */
	private void startSettingsActivity() {
		Intent createIntent = IntentFactory
				.getInstance().createIntent(getApplicationContext(), IntentFactory.SETTINGS_SCREEN);
		startActivity(createIntent);
	}	
	
	/**
	 * Start the archive activity.
	 */
	private void startArchive() {
		Intent createIntent = IntentFactory
				.getInstance().createIntent(getApplicationContext(), IntentFactory.TRIP_ARCHIVE);
		createIntent.putExtra("CURRENT_ACTVITY_INDEX", activityIndex + 1);
		startActivity(createIntent);
	}
		
	/**
	 * Activity which displays the current trip.
	 */
	private void startCurrentTrip(){
		Trip trip = PersistenceClient.getDaoFactory().getTripDao().getCurrentTrip();
		// The button state can lag behind the data, so a missing current trip makes this a no-op.
		if(trip!=null){
		Intent createIntent = IntentFactory
				.getInstance().createIntent(getApplicationContext(), IntentFactory.CURRENT_TRIP);
		createIntent.putExtra("CURRENT_ACTVITY_INDEX", activityIndex + 1);
		createIntent.putExtra("TRIP_ID", trip.getId());
		createIntent.putExtra("current_activity_label", getString(R.string.CurrentTrip_previous_label));
		startActivity(createIntent);
		}
	}
	
	/**
	 * Start the user guide.
	 */
	private void startUserGuide() {
		
		Intent intent = IntentFactory.getInstance().createIntent(getApplicationContext(), IntentFactory.USER_GUIDE);
		
		intent.putExtra("CURRENT_ACTVITY_INDEX", activityIndex + 1);
		startActivity(intent);

	}

	/** {@inheritDoc} */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) { 
		menu.add(0, MENU_DATABASE_BACKUP, 0, R.string.BACKUP);
		menu.add(0, MENU_DATABASE_RESTORE, 0, R.string.RESTORE);

		if (PropertiesUtil.displayDevelopmentMenu()) {
			// Literal id 4 is separate from the MENU_ constants (10 to 60) and is matched by case
			// 4 in onOptionsItemSelected.
			menu.add(0, 4, 0, "Clear memory");
			menu.add(0, MENU_ENABLE_SQL_LOGGING, 0, "Enable SQL logging");
			menu.add(0, MENU_ADD_ROOUTE, 0, "Add big route");
			menu.add(0, MENU_USER_MOCK_GPS, 0 , "Use Mock GPS");
			menu.add(0, MENU_SEND_LOG, 0 , "Send Error Log");
		}

		return true;
	}
	
	/** {@inheritDoc} */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Ids not listed below return false, so the item is reported as not handled.
		boolean processed = true;
		switch (item.getItemId()) {
		case MENU_ENABLE_SQL_LOGGING:
			SQLBuilderFactory.enableSqlLogging(true);
			break;
		case MENU_ADD_ROOUTE:
			getLocationsFromFile("drumbran.csv", "gps");
			break;
		case 4:
			// Profiling before and after releaseMemory shows how much the cleanup freed.
			profileMemory();
			CleanupUtils.releaseMemory();
			profileMemory();
			break;
		case MENU_DATABASE_BACKUP:
			// The progress dialog is indeterminate and cancelable; the backup task dismisses it
			// when it finishes.
			ProgressDialog progressDialog = ProgressDialog.show(MainMenuActivity.this,
					getString(R.string.BACKUP_title), "", true, true);
			performBackup(progressDialog, DATABASE_FILE_NAME);
			break;
		case MENU_DATABASE_RESTORE:
			// create confirmation dialog.
			AlertDialog.Builder adb = new AlertDialog.Builder(this)
					.setTitle(getString(R.string.Restore_title))
					.setMessage(getString(R.string.Restore_message));
			adb.setNegativeButton(R.string.Warning_no_button_label,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// void
						}
					});
			adb.setPositiveButton(R.string.Warning_yes_button_label,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							ProgressDialog restoreprogressDialog = ProgressDialog.show(MainMenuActivity.this,
									getString(R.string.RESTORE_title), "", true, true);
							performRestore(restoreprogressDialog);
						}
					});
			adb.show();

			break;
		case MENU_SEND_LOG:
			Intent sfa = IntentFactory.getInstance().
					createIntent(MainMenuActivity.this.getApplicationContext(), IntentFactory.SEND_FEEDBACK_ACTIVITY);
			startActivity(sfa);	
			break;
		default:
			processed = false;
			break;
		}
		return processed;
	}
	
	/**
	 * Backup the database for the current trip.
	 * 
	 * @param progress
	 *            the progress dialog.
	 * @param dbName
	 *            the database name.
	 */
	private void performBackup(final ProgressDialog progress, final String dbName) {
		AsyncTask asynchTask = new AsyncTask() {
			@Override
			protected Object doInBackground(Object... params) {
				try {
					// Without a database file nothing is copied, and the finally block still
					// dismisses the dialog.
					File dbFile = getDatabasePath(dbName);
					if (dbFile.exists()) {
						// create trip backup folder
						
						String backupFolder = BACKUP_FOLDER;
						File destFolder = new File(backupFolder);
						if ( destFolder.exists()) {							
							// delete backup, if it exists
							FileUtils.deleteDirectory(destFolder);
						} else {
							destFolder.mkdirs();
						}

						// copy database
						FileUtils.copyFileToDirectory(dbFile, destFolder);
						
						
						// copy thumbnails
						File thumbsDir = new File(MiniThumbFile.APPLICATION_THUMBS_FOLDER);
						if (thumbsDir.exists()) {
							// copyDirectoryToDirectory nests the source folder under the target,
							// giving backup/thumbs/<thumbs folder>. The restore relies on this
							// layout when it copies backup/thumbs into the parent of the thumbs
							// folder.
							FileUtils.copyDirectoryToDirectory(thumbsDir, new File(backupFolder + "/" + "thumbs") );
						}

						
						// copy photos
						File photosDir = new File(TripJournalApplication.PHOTO_THUMBS_FOLDER);
						if (photosDir.exists()) {
							// The photos folder lands under the backup folder with its own name.
							// The restore reads it back from backup/Photos, so both methods must
							// agree on this layout.
							FileUtils.copyDirectoryToDirectory(photosDir, new File(backupFolder) );
						}
						
						LoggingUtil.i(TAG,"Backup succeded");
					}

				} catch (Exception e) {
					LoggingUtil.e(TAG,"Could not perform the back-up.", e);
				} finally {
					// The dialog is dismissed on every path: success, missing database and
					// exception.
					progress.dismiss();
				}
				return null;
			}
		};

		asynchTask.execute();
	}

	/**
	 * Performs the database restore:
	 * <ol>
	 * <li>copy the database file from the backup folder to the
	 * application's database folder.
	 * <li>copy the backed up thumbnails and photos back to the application folders.
	 * <li>fix the restored database.
	 * </ol>
	 * 
	 * @param progress
	 *            the progress dialog displayed while the user waits for the
	 *            restore to finish.
	 */
	private void performRestore(final ProgressDialog progress) {

		// The Handler is created here on the UI thread, from the confirm button callback, so the
		// success dialog posted from the background task is built on the UI thread.
		final Handler h = new Handler();

		AsyncTask asynchTask = new AsyncTask() {
			@Override
			protected Object doInBackground(Object... params) {

				String backupFolder = BACKUP_FOLDER;
				File dbFile = new File(backupFolder + "/" + DATABASE_FILE_NAME);
				try {
					// If the backup has no database file, the restore does nothing. Only the
					// finally block runs, and no message is shown.
					if (!dbFile.exists()) {
						return null;
					}
					// copy database
					FileUtils.copyFile(dbFile, getDatabasePath(DATABASE_FILE_NAME));

					// create thumbnails folder
					File thumbsDir = new File(MiniThumbFile.APPLICATION_THUMBS_FOLDER);
					if (!thumbsDir.exists()) {
						thumbsDir.mkdirs();
					}
					// copy thumbnails, will copy the thumbs directory.
					// A backup made without a thumbnails or photos folder holds none to copy.
					thumbsDir = thumbsDir.getParentFile();
					if (new File(backupFolder + "/" + "thumbs").exists()) {
						FileUtils.copyDirectory(new File(backupFolder + "/" + "thumbs"), thumbsDir);
					}
					
					// create photos folder
					File photosDir = new File(TripJournalApplication.APPLICATION_FOLDER);
					if (!photosDir.exists()) {
						photosDir.mkdirs();
					}
					// This puts backup/Photos back as APPLICATION_FOLDER/Photos.
					if (new File(backupFolder + "/" + "Photos").exists()) {
						FileUtils.copyDirectoryToDirectory(new File(backupFolder + "/" + "Photos"), photosDir);
					}
					
					// perform the actions associated with the inconsistent database.
					ContentProviderBase.fixDb();
					
					LoggingUtil.i(TAG, "Restore succeded");

					// restore succedded, display confirmation
					h.post(new Runnable() {
						@Override
						public void run() {
							progress.dismiss();
							AlertDialog.Builder builder = new AlertDialog.Builder(
									MainMenuActivity.this);
							
							final AlertDialog info = builder.create();
							info.setIcon(android.R.drawable.ic_dialog_info);
							info.setCancelable(true);
							info.setTitle("Info");
							info.setMessage(getString(R.string.RESTORE_message));

							info
									.setButton(
											DialogInterface.BUTTON_POSITIVE,
											"Ok",
											new DialogInterface.OnClickListener() {
												/**
												 * OnClick callback.
												 * 
												 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface,
												 *      int)
												 */
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													
													info.cancel();
												}
											});

							 info.setIcon(android.R.drawable.ic_dialog_info);
							info.show();
						}
					});

				} catch (Exception e) {
					LoggingUtil.e(TAG, "Could not perform the restore.", e);
				} finally {
					// On failure only a log entry is written; no error dialog is shown.
					progress.dismiss();
				}

				return null;
			}
		};

		asynchTask.execute();
	}

	/**
	 * Imports the locations from a CSV asset file as tracks of the current trip.
	 * 
	 * @param fileName name of the CSV file in the assets folder
	 * @param provider the name of the location's provider
	 */
	private void getLocationsFromFile(final String fileName, final String provider) {

		final Trip currentTrip = PersistenceClient.getDaoFactory().getTripDao().getCurrentTrip();

		final DaoFactory dao = PersistenceClient.getDaoFactory();

		final Handler handler = new Handler();

		final ProgressDialog pd = ProgressDialog.show(this,
				"Importing: " + fileName, "Starting...");

		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				BufferedReader f = null;
				try {

					f = new BufferedReader(new InputStreamReader(getAssets()
							.open(fileName)), 1024);
					String line;
					int index = 0;
					Location l = new Location(provider);
					while ((line = f.readLine()) != null) {
						// Each row is longitude,latitude,altitude. For example, "23.5,46.7,350"
						// gives lon 23.5, lat 46.7, alt 350. A row with fewer than three numeric
						// fields throws and ends the import, and the rows already saved remain.
						String[] args = line.split(",");
						if (args == null) {
							break;
						}

						// the split will return the following values:
						// args[0] = longitude
						// args[1] = latitude
						// args[2] = altitude
						l.setLongitude(Double.parseDouble(args[0]));
						l.setLatitude(Double.parseDouble(args[1]));
						l.setAltitude(Double.parseDouble(args[2]));
						// Every imported point gets a fixed accuracy of 10 metres.
						l.setAccuracy(10.0f);

						Track track = new Track();
						track.setLocation(new LocationData(l), true);
						track.setCreated(new Date(System.currentTimeMillis()));
						// The points go into the current trip. With no current trip, the first row
						// throws, and the import ends with only a log entry.
						track.setTripId(currentTrip.getId());

						// The zoom level and the statistics are computed before the track is
						// saved.
						int zoomLevel = dao.getTrackDao()
								.computeLocationZoomLevel(
										track.getLocation().toLocation(),
										track.getTripId());
						track.setZoomLevel(zoomLevel);

						dao.getStatisticsDao().updateTrackStatistics(track);
						dao.getTrackDao().saveTrack(track);
						index++;
						// Progress is reported every 100 points (100, 200, ...) and posted to the
						// UI thread through the handler.
						if (index % 100 == 0) {
							final int progress = index;
							handler.post(new Runnable() {
								@Override
								public void run() {
									pd.setMessage(progress + " points imported");
								}
							});
						}
					}	
				} catch (Exception e) {
					LoggingUtil.e(TAG, "Exception occured ", e);
				} finally {
					IOUtils.closeQuietly(f);
					pd.dismiss();
				}
			}
		});
		thread.start();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Pressing back on the main menu stops both background services. The key event still goes
        // to super for the usual back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	MediaServiceClient.stopService(this.getApplicationContext());
			TrackRouteClient.stopService(this.getApplicationContext());
        }
		return super.onKeyDown(keyCode, event);
	}
	

	/** {@inheritDoc} */
	@Override
	protected void onPause() {
		super.onPause();
		// Open dialogs are dismissed when the activity pauses, so none stays attached to a window
		// that is leaving the foreground. onResume decides again whether to show them.
		if (releaseNotesDialog != null && releaseNotesDialog.isShowing()) {
			releaseNotesDialog.dismiss();
		}
		if (ratingDialog != null && ratingDialog.isShowing()) {
			ratingDialog.dismiss();
		}
	}
	
	/**
	 * Opens the purchase screen. Its listener is registered only after initialization, so this
	 * never runs before authorization.
	 */
	private void promptInAppBillingFeature() {
	        Intent intent = IntentFactory.getInstance().createIntent(this, IntentFactory.PURCHASE_ITEMS_ACTIVITY);
	        startActivity(intent);
	}
	
}
