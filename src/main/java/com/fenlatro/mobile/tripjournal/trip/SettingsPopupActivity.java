/*
 * Shows the photo export popup for one trip and starts the export to Facebook, Flickr or Picasa.
 * finishViewUpdate reads the intent extras, binds the views and picks an authenticator for the
 * export type. It then wires the buttons and checkboxes. onResume, and for Facebook the
 * SampleAuthListener success callback, rebuild the settings mapper and recount the photos still to
 * export. They also refresh the labels, the login state and whether export is enabled. The fields
 * nrPics, isPublicAlbum and exportXml hold the screen state that the export button copies into the
 * intent for the export activity.
 */
package com.fenlatro.mobile.tripjournal.trip;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;

import com.facebook.android.SessionEvents;
import com.fenlatro.mobile.tripjournal.common.BaseActivity;
import com.fenlatro.mobile.tripjournal.common.IntentFactory;
import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.common.NavigationDecorator;
import com.fenlatro.mobile.tripjournal.common.NetworkUtils;
import com.fenlatro.mobile.tripjournal.emailexport.ExportStatistics;
import com.fenlatro.mobile.tripjournal.exporter.Account;
import com.fenlatro.mobile.tripjournal.exporter.AccountStorage;
import com.fenlatro.mobile.tripjournal.exporter.AuthenticationManager;
import com.fenlatro.mobile.tripjournal.exporter.ExportFilter;
import com.fenlatro.mobile.tripjournal.exporter.ExportType;
import com.fenlatro.mobile.tripjournal.facebook.FacebookAuthenticationManager;
import com.fenlatro.mobile.tripjournal.flickr.FlickrAuthenticationManager;
import com.fenlatro.mobile.tripjournal.newmap.MapOptionsCheckBox;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.picasa.PicasaAuthenticationManager;
import com.fenlatro.mobile.tripjournal.settings.configuration.PhotoSize;
import com.fenlatro.mobile.tripjournal.settings.mapper.PhotoExportSettingsMapper;
import com.fenlatro.mobile.tripjournallite.R;

import java.text.MessageFormat;

/**
 * Main Activity for the photo export settings popup.
 * 
 */
public class SettingsPopupActivity extends BaseActivity {
  /** 
   * Parameter specifying the type of export.
   */
  public static final String EXPORT_TYPE = "ExportType";

  /**
   * Tag to identify messages from this class.
   */
  private static final String TAG = "SettingsPopupActivity";

  /**
   * Title chosen in setSettingsButton for the export type and handed to the navigation decorator.
   */
  private String screenTitle;

  private TextView photoSize;

  private TextView photosLabel;

  private Button loginButton;

  private Button exportButton;

  private Button settingsButton;

  private TextView photoNumber;

  private TextView sizeLabel;

  /**
   * Photos of the trip not yet exported for this account; set by initializePictureLabels and used
   * to enable export and to size the estimate.
   */
  private int nrPics;

  private int activityIndex;

  private int tripId;

  private ExportType exportType;

  private TextView loginButtonText;

  private MapOptionsCheckBox publicAlbumCheckBox;

  /**
   * Mirrors publicAlbumCheckBox through setAlbumPrivacy and is sent with the export as "public".
   */
  private boolean isPublicAlbum = false;

  private TextView publicAlbumTextView;

  private TextView exportXmlTextView;

  private MapOptionsCheckBox exportXmlCheckBox;

  /**
   * Mirrors exportXmlCheckBox through exportXml(), which updates it only for Facebook exports.
   */
  private boolean exportXml = false;

  private TextView exportPhotoSize;

  private TextView photoExportType;

  private TextView loggedInUser;

  private AuthenticationManager authenticator;

  public static final String ACTIVITY_INDEX = "ActivityIndex";

  public static final String CALLED_FROM_END_TRIP = "CALLED_FROM_END_TRIP";

  /**
   * Rebuilt on each onResume and auth success; the Facebook XML listeners read it to recompute the
   * size estimate.
   */
  private PhotoExportSettingsMapper settingsInstance;

  /** The listener this screen registered; removed again in onDestroy. */
  private SampleAuthListener authListener;

  @Override
  protected void finishViewUpdate(Bundle savedInstanceState) {
    // getExtras() must not be null and must carry EXPORT_TYPE, because exportType is switched on
    // and dereferenced throughout the screen.
    exportType = (ExportType) getIntent().getExtras().getSerializable(EXPORT_TYPE);
    activityIndex = getIntent().getIntExtra(ACTIVITY_INDEX, 0);
    tripId = getIntent().getIntExtra("TRIP_ID", 0);
    loginButtonText = (TextView) findViewById(R.id.loginButton_text);
    publicAlbumCheckBox = (MapOptionsCheckBox) findViewById(R.id.public_album_checkbox);
    // Checked before any listener is attached, so no callback fires here; onResume later copies
    // the state into isPublicAlbum.
    publicAlbumCheckBox.setChecked(true);
    exportXmlCheckBox = (MapOptionsCheckBox) findViewById(R.id.export_xml_checkbox);
    exportXmlCheckBox.setChecked(true);
    exportXmlTextView = (TextView) findViewById(R.id.export_xml_textView);
    publicAlbumTextView = (TextView) findViewById(R.id.public_album_textView);
    exportPhotoSize = (TextView) findViewById(R.id.export_photo_size);
    photoExportType = (TextView) findViewById(R.id.export_type);
    loggedInUser = (TextView) findViewById(R.id.logged_in_user);
    // The authenticator is needed before mapButtons and initializeButtonListeners, which ask it
    // for the login state.
    authenticator = createAuthenticator();
    mapButtons();

    initializeButtonListeners(activityIndex, exportType);
    initializeSettingsListView();
    
    OnCheckedChangeListener cbListener = new OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isCheck) {
        setAlbumPrivacy();
      }
    };
    publicAlbumCheckBox.setOnCheckedChangeListener(cbListener);

    publicAlbumTextView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        setAlbumPrivacy();
      }
    });

    displayExportCheckBoxes();

    // Only Facebook exports use the XML option, so only then does toggling it update the export
    // button and the size estimate.
    if (this.exportType.toString().equals(ExportType.FACEBOOK.toString())) {
      OnCheckedChangeListener listener = new OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isCheck) {
          exportXml();
          setApproximateSize(settingsInstance);
        }
      };
      exportXmlCheckBox.setOnCheckedChangeListener(listener);

      exportXmlTextView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          exportXml();
          setApproximateSize(settingsInstance);
        }
      });
    }

    // The listener is registered last, once every view field it touches has been bound.
    addAuthenticationListener();

  }

  private void initializeSettingsListView() {
    // This local mapper is used only for the two summary labels; the field of the same name is set
    // in onResume.
    PhotoExportSettingsMapper settingsInstance = new PhotoExportSettingsMapper(this);
    exportPhotoSize.setText(settingsInstance.getPhotoSize().getLabel());
    // A true photo selection means every picture is exported, otherwise only the default photo of
    // each waypoint.
    photoExportType.setText(settingsInstance.getPhotoSelection() ? "All pictures"
        : "Waypoint default photos");
  }

  private void addAuthenticationListener() {
    if (this.exportType.toString().equals(ExportType.FACEBOOK.toString())) {
      authListener = new SampleAuthListener();
      SessionEvents.addAuthListener(authListener);
    }
  }

  /**
   * Registered only for Facebook exports; a successful login repeats onResume's refresh (without
   * the settings summary), so the screen updates at once.
   */
  public class SampleAuthListener implements SessionEvents.AuthListener {
    public void onAuthSucceed() {
      settingsInstance = new PhotoExportSettingsMapper(SettingsPopupActivity.this);
      initializePictureLabels(settingsInstance);
      setPhotoInfoVisibility();
      initializeLoginButton();
      initializeButtonListeners(activityIndex, exportType);
      setAlbumPrivacy();
      exportXml();
      disableCheckBoxWhenNoRouteIsAvailable();
    } 

    /**
     * A failed login is ignored; the screen keeps showing the logged-out state set earlier.
     */
    public void onAuthFail(String error) {
    }
  }

  /**
   * Facebook swaps the public-album option for the XML option; INVISIBLE keeps the hidden views'
   * space in the layout. Other types keep the layout's default visibility.
   */
  private void displayExportCheckBoxes() {
    if (this.exportType.toString().equals(ExportType.FACEBOOK.toString())) {
      exportXmlCheckBox.setVisibility(TextView.VISIBLE);
      exportXmlTextView.setVisibility(TextView.VISIBLE);
      publicAlbumCheckBox.setVisibility(TextView.INVISIBLE);
      publicAlbumTextView.setVisibility(TextView.INVISIBLE);
    }
  }

  private void setAlbumPrivacy() {
    if (publicAlbumCheckBox.isChecked()) {
      isPublicAlbum = true;
    } else {
      isPublicAlbum = false;
    }
  }

  /**
   * For Facebook, a checked XML option enables export when logged in even with zero photos left,
   * since the route file can be sent alone. Unchecked, export needs at least one photo. It never
   * enables export while logged out.
   */
  private void exportXml() {
    if (this.exportType.toString().equals(ExportType.FACEBOOK.toString())) {
      if (exportXmlCheckBox.isChecked()) {
        exportXml = true;
        if (authenticator.isLoggedIn(this)) {
          exportButton.setEnabled(true);
        }
      } else {
        exportXml = false;
        if (nrPics <= 0) {
          exportButton.setEnabled(false);
        } else {
          if (authenticator.isLoggedIn(this)) {
            exportButton.setEnabled(true);
          }
        }
      }
    }
  }

  /**
   * Any export type other than the three listed yields a null authenticator.
   */
  private AuthenticationManager createAuthenticator() {
    AuthenticationManager manager = null;
    switch (exportType) {
    case FLICKR:
      manager = new FlickrAuthenticationManager();
      break;
    case FACEBOOK:
      manager = new FacebookAuthenticationManager();
      break;
    case PICASA:
      manager = new PicasaAuthenticationManager();
      break;
    default:
      break;
    }
    return manager;
  }

  private void mapButtons() {
    settingsButton = (Button) findViewById(R.id.export_settings_button);
    exportButton = (Button) findViewById(R.id.export_settings_export_button);
    loginButton = (Button) findViewById(R.id.login_button);
  }

  /**
   * Order matters: settingsInstance must exist before listeners that read it fire.
   * initializePictureLabels sets nrPics and binds the label fields that setPhotoInfoVisibility and
   * initializeLoginButton use. exportXml runs after initializeLoginButton so the Facebook XML rule
   * has the last word on the export button.
   */
  @Override
  protected void onResume() {
    super.onResume();
    settingsInstance = new PhotoExportSettingsMapper(this);
    initializePictureLabels(settingsInstance);
    setPhotoInfoVisibility();
    initializeLoginButton();
    initializeSettingsListView();
    initializeButtonListeners(activityIndex, exportType);
    setAlbumPrivacy();
    exportXml();
    // This may uncheck the XML box, which fires the Facebook listener and recomputes the size.
    disableCheckBoxWhenNoRouteIsAvailable();

  }

  @Override
  protected void onDestroy() {
    // Removes the listener added in addAuthenticationListener so SessionEvents stops calling back
    // into a destroyed screen.
    SessionEvents.removeAuthListener(authListener);
    super.onDestroy();
  }

  /**
   * Called from finishViewUpdate, onResume and on auth success; each call replaces the click
   * listeners instead of adding more.
   */
  private void initializeButtonListeners(final int activityIndex, final ExportType exportType) {
    setSettingsButton(exportType);
    // Request the settings activity based on the current one.
    settingsButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        startSettings(activityIndex + 1);
      }
    });

    // The button starts out matching the current session; the click handler below flips it.
    if (authenticator.isLoggedIn(getApplicationContext())) {
      setLogoutButton(exportType);
    } else {
      setLoginButton(exportType);
    }

    // Attempt to authenticate if not logged in, or disconnect otherwise.
    loginButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if (NetworkUtils.isNetworkAvailable(SettingsPopupActivity.this, true)) {
          if (authenticator.isLoggedIn(getApplicationContext())) {
            // After logout the photo labels are hidden and export is disabled, since counts and
            // names belong to the old account.
            authenticator.logout(getApplicationContext());
            setLoginButton(exportType);
            exportButton.setEnabled(false);
            photoNumber.setVisibility(TextView.INVISIBLE);
            photoSize.setVisibility(TextView.INVISIBLE);
            photosLabel.setVisibility(TextView.INVISIBLE);
            sizeLabel.setVisibility(TextView.INVISIBLE);
            setPhotoInfoVisibility();
            loggedInUser.setText("");
          } else {
            try {
              // A successful login is picked up later, by onResume or, for Facebook, by
              // SampleAuthListener; a thrown error leaves the screen logged out.
              authenticator.login(SettingsPopupActivity.this, true);
            } catch (Exception e) {
              LoggingUtil.e(TAG, "Could not perform the login.", e);
              exportButton.setEnabled(false);
              setLoginButton(exportType);
            }
          }
        }
      }
    });

    // Request the export activity.
    exportButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if (NetworkUtils.isNetworkAvailable(SettingsPopupActivity.this, true)) {
          Intent intent = IntentFactory.getInstance().createIntent(getApplicationContext(),
              IntentFactory.EXPORT_ACTIVITY);
          // The extras carry the screen state: trip id, album privacy, XML option, the photo count
          // and the media kind.
          intent.putExtra(EXPORT_TYPE, exportType);
          intent.putExtra("ENTITY_ID", tripId);
          intent.putExtra("public", isPublicAlbum);
          intent.putExtra("export_xml;", exportXml);
          intent.putExtra("nr_pics", nrPics);
          intent.putExtra("export_media", "PHOTO");
          Intent callerIntent = getIntent();
          // The end-trip flag is passed on so the export screen knows where the flow began.
          boolean isCalledFromEndtrip = callerIntent.getBooleanExtra(CALLED_FROM_END_TRIP, false);
          if (isCalledFromEndtrip) {
            intent.putExtra(CALLED_FROM_END_TRIP, true);
          }
          startActivity(intent);
          // The popup is finished so going back from the export screen does not return here.
          finish();
        }
      }
    });
  }

  /**
   * Configure the settings button label.
   * @param exportType The type of export it represents.
   */
  private void setSettingsButton(final ExportType exportType) {
    switch (exportType) {
    case FLICKR:
      settingsButton.setText(getText(R.string.Settings_popup_flickr_settings_button_text));
      screenTitle = getString(R.string.ContextMenu_Flickr_export);
      break;
    case FACEBOOK:
      settingsButton.setText(getText(R.string.Settings_popup_facebook_settings_button_text));
      screenTitle = getString(R.string.ContextMenu_Facebook_export);
      break;
    case PICASA:
      settingsButton.setText(getText(R.string.Settings_popup_picasa_settings_button_text));
      screenTitle = getString(R.string.ContextMenu_Picasa_export);
      break;
    default:
      break;
    }
  }

  /**
   * Sets the login button to reflect a 'login' state.
   * @param exportType The type for which the label should be set.
   */
  private void setLoginButton(final ExportType exportType) {
    switch (exportType) {
    case FLICKR:
      loginButton.setBackgroundResource(R.drawable.flickr_login_drawable);
      loginButtonText.setText(getText(R.string.Settings_popup_login_button_text));
      break;
    case FACEBOOK:
      loginButton.setBackgroundResource(R.drawable.pe_facebook_login_drawable);
      // The Facebook drawables are used without a text label, so the label is cleared.
      loginButtonText.setText("");
      break;
    case PICASA:
      loginButton.setBackgroundResource(R.drawable.picasa_login_drawable);
      loginButtonText.setText(getText(R.string.Settings_popup_login_button_text));
      break;
    default:
      break;
    }

  }

  /**
   * Sets the login button to reflect a 'logout' state.
   * @param exportType The type for which the label should be set.
   */
  private void setLogoutButton(final ExportType exportType) {
    switch (exportType) {
    case FLICKR:
      loginButton.setBackgroundResource(R.drawable.flickr_login_drawable);
      loginButtonText.setText(getText(R.string.Settings_popup_logout_button_text));
      break;
    case FACEBOOK:
      loginButton.setBackgroundResource(R.drawable.pe_facebook_logout_drawable);
      loginButtonText.setText("");
      break;
    case PICASA:
      loginButton.setBackgroundResource(R.drawable.picasa_login_drawable);
      loginButtonText.setText(getText(R.string.Settings_popup_logout_button_text));
      break;
    default:
      break;
    }

  }

  /**
   * Start the next activity in the series.
   * 
   * @param index The index of the next screen.
   */
  private void startSettings(final int index) {

    // Opens the settings screen through IntentFactory; this popup stays on the stack and refreshes
    // itself in onResume on return.
    Intent intent = IntentFactory.getInstance().createIntent(getApplicationContext(),
        IntentFactory.SETTINGS_SCREEN);
    startActivity(intent);
  }

  /**
   * Initializes the photo counter label.
   * 
   * @param settingsMapper The settings for which the export shall be done.
   */
  private void initializePictureLabels(PhotoExportSettingsMapper
      settingsMapper) {
    ExportFilter eFilter = new ExportFilter();
    photosLabel = (TextView) findViewById(R.id.export_settings_photos_label);
    sizeLabel = (TextView) findViewById(R.id.export_settings_size_label);
    // Total pictures of the trip that the current photo selection and size settings include.
    int nrItems = eFilter.getTotalNumberOfPicture(settingsMapper, tripId);
    AccountStorage storage = new AccountStorage(this);
    Account account = storage.getAccount(exportType);
    String userId = account.getUserName();
    // A missing user name becomes an empty string so the export-count query gets a non-null user
    // key.
    if (userId == null) {
      userId = "";
    }

    boolean photoSelection = settingsMapper.getPhotoSelection();

    // Photos left = total minus those already exported for this trip, type, user and selection;
    // e.g. 12 total with 5 exported gives nrPics 7, shown as the pair (7, 12).
    nrPics = nrItems - PersistenceClient.getDaoFactory().getMediaExportDao()
        .getMediaExportCount(tripId, exportType, userId, photoSelection, "PHOTO");
    photoNumber = (TextView) findViewById(R.id.export_settings_no_photos_textview);

    String numberLabel = MessageFormat.format(
        getText(R.string.Picasa_export_photo_number_format).toString(), nrPics, nrItems);
    photoNumber.setText(numberLabel);
    setApproximateSize(settingsMapper);

    // This only disables export; initializeLoginButton and exportXml decide when to enable it.
    if (nrPics <= 0) {
      exportButton.setEnabled(false);
    }
  }

  private void setApproximateSize(PhotoExportSettingsMapper settingsMapper) {
    // Binds the photoSize field, which setPhotoInfoVisibility and the logout handler use later.
    photoSize = (TextView) findViewById(R.id.export_settings_size_textview);
    // The estimate is the per-photo export size times the remaining count; e.g. 7 photos at 200
    // each give 1400.
    long photosKb = getPituresSize(nrPics, settingsMapper.getPhotoSize());

    if (this.exportType.toString().equals(ExportType.FACEBOOK.toString())
        && exportXmlCheckBox.isChecked()) {
      ExportStatistics exportStats = ExportStatistics.getExportStatistics(tripId);
      int routeSize = exportStats.getRouteSize();
      // Integer division truncates: a route size of 5000 becomes 4, so the label would show 4 +
      // 1400 = 1404.
      routeSize = routeSize / 1024;
      String sizeLabel = MessageFormat.format(getText(R.string.Picasa_export_kb_format).toString(),
          routeSize + photosKb);
      photoSize.setText(sizeLabel);
    } else {
      String sizeLabel = MessageFormat.format(getText(R.string.Picasa_export_kb_format).toString(),
          photosKb);
      photoSize.setText(sizeLabel);
    }
  }

  /**
   * Sets the scree labels to either visible or invisible.
   */
  private void setPhotoInfoVisibility() {
    // The counts and the size estimate belong to an account, so they show only while logged in.
    if (authenticator.isLoggedIn(getApplicationContext())) {
      photoNumber.setVisibility(TextView.VISIBLE);
      photoSize.setVisibility(TextView.VISIBLE);
      photosLabel.setVisibility(TextView.VISIBLE);
      sizeLabel.setVisibility(TextView.VISIBLE);
    } else {
      photoNumber.setVisibility(TextView.INVISIBLE);
      photoSize.setVisibility(TextView.INVISIBLE);
      photosLabel.setVisibility(TextView.INVISIBLE);
      sizeLabel.setVisibility(TextView.INVISIBLE);
    }
  }

  private void initializeLoginButton() {
    if (authenticator.isLoggedIn(getApplicationContext())) {
      setLogoutButton(exportType);
      AccountStorage storage = new AccountStorage(this);
      Account account = storage.getAccount(exportType);
      String userName = account.getUserName();
      String userId = account.getUserId();
      // The greeting needs both a name and an id; otherwise the user line is cleared.
      if (userName != null && userId != null) {
        String msg = getString(R.string.Logged_in_user, userName);
        loggedInUser.setText(msg);
      } else {
        loggedInUser.setText("");
      }
      // Logged in, export is enabled only with photos left; for Facebook, exportXml may still
      // enable it afterwards.
      if (nrPics <= 0) {
        exportButton.setEnabled(false);
      } else {
        exportButton.setEnabled(true);
      }
    } else {
      setLoginButton(exportType);
      exportButton.setEnabled(false);
      loggedInUser.setText("");
    }
  }

  /**
   * Computes the approximate size of the pictures based on the given settings.
   * 
   * @param picNumber The number of media
   * @param photoSize The photo size for which the export shall be done.
   * @return The size of the media that are going to be exported, in kilobytes.
   */
  private long getPituresSize(int picNumber, PhotoSize photoSize) {
    // The product grows with the photo count and the per-photo size of the chosen PhotoSize.
    return photoSize.exportSize() * picNumber;
  }

  /**
   * If When no route is available disable the checkbox so the use knows exactly what will be
   * available in the xml file.
   */
  private void disableCheckBoxWhenNoRouteIsAvailable() {
    // The XML option is offered only if the trip has a track, or a waypoint or media item with a
    // location.
    if (PersistenceClient.getDaoFactory().getTrackDao().getFirstTrack(tripId) == null
        && PersistenceClient.getDaoFactory().getWaypointDao()
            .getFirstWaypointHavingLocationInformation(tripId) == null
        && PersistenceClient.getDaoFactory().getMediaDao()
            .getFirstMediaItemHavingLocationInformation(tripId) == null) {
      exportXmlCheckBox.setEnabled(false);
      // Unchecking the box fires the Facebook XML listener, which updates exportXml, the export
      // button and the size.
      exportXmlCheckBox.setChecked(false);
    } else {
      exportXmlCheckBox.setEnabled(true);
    }
  }

  @Override
  public boolean onKeyDown(final int keyCode, final KeyEvent event) {
    // Back returns to the start screen when the popup was opened at the end of a trip, and
    // otherwise just closes it.
    if (KeyEvent.KEYCODE_BACK == keyCode) {
      Intent callerIntent = getIntent();
      boolean isCalledFromEndtrip = callerIntent.getBooleanExtra(CALLED_FROM_END_TRIP, false);
      if (isCalledFromEndtrip) {
        // Go back on the start screen if this is called from endTrip
        Intent goStartPageIntent = IntentFactory.getInstance().createIntent(this,
            IntentFactory.MAIN_SCREEN);
        // CLEAR_TOP drops the activities above an existing start screen, this popup included,
        // instead of stacking a new copy.
        goStartPageIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(goStartPageIntent);
      } else {
        finish();
      }
    }
    // Back is reported as handled; every other key goes on to the default handling.
    return KeyEvent.KEYCODE_BACK == keyCode || super.onKeyDown(keyCode, event);
  }

  /** @return The navigation decorator for this activity. */
  @Override
  protected NavigationDecorator getNavigationDecorator() {
    // The title is the one set by setSettingsButton; the second argument is passed as null.
    return new NavigationDecorator(screenTitle, null);
  }

  @Override
  protected int getContentViewId() {
    // Layout inflated as this popup's content.
    return R.layout.export_settings_popup;
  }

  @Override
  protected int getLayoutId() {
    // Id of the root view inside export_settings_popup.
    return R.id.export_settings_popup_layout;
  }

  @Override
  protected int[] getBackgrounds() {
    // Left and right page backgrounds, given in that order.
    return new int[] {R.drawable.book_background_left, R.drawable.book_background_right};
  }

}
