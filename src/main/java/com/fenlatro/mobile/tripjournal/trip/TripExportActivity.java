/*
 * Presents the publish options for one trip and turns each button press into an Intent for another
 * screen. finishViewUpdate reads the trip id from the launching Intent, loads the trip once, and
 * wires every button. Picasa, Flickr and Facebook go to the settings export screen. KMZ and GPX go
 * to the Google Earth export screen, told apart by the export type extra, and the tweet button
 * opens the tweet editor. The static starters are public, so a screen that holds a trip id or trip
 * can launch the same exports.
 */
package com.fenlatro.mobile.tripjournal.trip;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import com.fenlatro.mobile.tripjournal.common.BaseActivity;
import com.fenlatro.mobile.tripjournal.common.IntentFactory;
import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.common.NavigationDecorator;
import com.fenlatro.mobile.tripjournal.common.NetworkUtils;
import com.fenlatro.mobile.tripjournal.common.PropertiesUtil;
import com.fenlatro.mobile.tripjournal.emailexport.kmzexport.kmz.EmailFiller;
import com.fenlatro.mobile.tripjournal.exporter.ExportType;
import com.fenlatro.mobile.tripjournal.model.MediaExport;
import com.fenlatro.mobile.tripjournal.model.Trip;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.twitter.TweetType;
import com.fenlatro.mobile.tripjournallite.R;

/**
 * This activity contains different publish options for a trip:
 * - Picasa, Flickr and Facebook export
 * - KMZ Export and GPX Export
 * - tweeting the current location while the trip is open
 */
public class TripExportActivity extends BaseActivity {
	
	/**
	 * Extra key under which the KMZ, trip and GPX launches pass the export type as a string. The
	 * Picasa, Flickr and Facebook launches use a separate "ExportType" key that carries the enum
	 * value itself.
	 */
	public static final String EXPORT_TYPE = "EXPORT_TYPE";
	/**
	 * Menu item id, matched again in onOptionsItemSelected to handle the development entry.
	 */
	protected static final int MENU_MARK_NOT_SEND = 100; 
	private static final String TAG = TripExportActivity.class.getSimpleName();
	
	/**
	 * Loaded once in finishViewUpdate. It stays null when no id was passed or the DAO returns
	 * nothing.
	 */
	private Trip trip;
	private int tripId;
	private ImageButton tweetLocationButton;
	
    @Override
	protected void finishViewUpdate(Bundle savedInstanceState) {
    	// -100 marks a missing TRIP_ID extra. In that case no trip is loaded and no button gets a
    	// listener, so the layout is shown but nothing reacts.
    	tripId = getIntent().getIntExtra("TRIP_ID", -100);
    	
    	if (tripId == -100) {
    		LoggingUtil.e(TAG, "No trip ID has been set to intent. An empty screen is going to be displayed!!");
    	} else {
    		// Only the KMZ button and the tweet button visibility use the loaded trip. The other
    		// buttons need only tripId.
    		trip = PersistenceClient.getDaoFactory().getTripDao().getTrip(tripId);
    		ImageButton exportPicasaTrip = (ImageButton) findViewById(R.id.PicasaExport_button);
            exportPicasaTrip.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	startExportPicasa(TripExportActivity.this, activityIndex, tripId);          				
                }
            });  
            
            
	        ImageButton exportTrip = (ImageButton)findViewById(R.id.ExportTrip_button);
	    	exportTrip.setOnClickListener(new View.OnClickListener() {
	    		public void onClick(View v) {
	    			// startExportTrip only builds the Intent, so it is started here. The index is
	    			// raised by one at this call, while startExportGPX raises it inside itself.
	    			Intent intent = startExportTrip(TripExportActivity.this, activityIndex + 1, trip);
	    	        startActivity(intent);  
	    		}
	        });
	    	
	    	ImageButton exportFlickrButton = (ImageButton) findViewById(R.id.FlickrExport_button);
	    	exportFlickrButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	startExportFlickr(TripExportActivity.this, activityIndex, tripId);          				
                }
            });  

	    	
    		ImageButton gpxExportButton = (ImageButton) findView(R.id.GpxExport_button);
    		gpxExportButton.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				startExportGPX(TripExportActivity.this, activityIndex, tripId);
    			}
    		});

    		ImageButton exportFacebookButton = (ImageButton) findViewById(R.id.FacebookExport_button);
    		exportFacebookButton.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				startExportFacebook(TripExportActivity.this, activityIndex, tripId);
    			}
    		});

    		tweetLocationButton =(ImageButton)findViewById(R.id.tweet_my_location_button);
    		
    		// A trip that was not found leaves the button visible. Only a trip that was found and
    		// is closed hides it, and INVISIBLE keeps its space in the layout.
    		if (trip != null && !trip.isOpen()) {
    			tweetLocationButton.setVisibility(View.INVISIBLE);
    		} else {
    			tweetLocationButton.setVisibility(View.VISIBLE);
    		}
    		
	    	tweetLocationButton.setOnClickListener(new View.OnClickListener() {
	    		public void onClick(View v) {
	    			startTweetLocation();
	    		}
	        });
			
    	}
    }
    
    private void startTweetSNServer() {
    	
    	if (NetworkUtils.isNetworkAvailable(this, true)) {
	    	Intent intent = IntentFactory.getInstance().createIntent(this, IntentFactory.TWEET_EDITOR_ACTIVITY);
	        intent.putExtra("TWEET_TYPE", TweetType.SNSERVER_EXPORT_TWEET.toString());
	        intent.putExtra("ENTITY_ID", tripId);
	        intent.putExtra(EXPORT_TYPE, ExportType.FACEBOOK.toString());
	        startActivity(intent); 
    	}
    }
    
    private void startTweetLocation() {
    	// Nothing is launched when NetworkUtils reports no network.
    	if (NetworkUtils.isNetworkAvailable(this, true)) {
	    	Intent intent = IntentFactory.getInstance().createIntent(getApplicationContext(), IntentFactory.TWEET_EDITOR_ACTIVITY);
	    	// The editor gets an index one above this screen's, the same as the KMZ and GPX
	    	// launches.
	    	intent.putExtra("CURRENT_ACTVITY_INDEX", activityIndex + 1);
	    	intent.putExtra("ENTITY_ID", tripId);
	        intent.putExtra("TWEET_TYPE", TweetType.CURRENT_LOCATION_TWEET.toString());
	        startActivity(intent);        
    	}
    }

	@SuppressWarnings("unused")
	private MediaExport getMediaExport(ExportType exportType, String currentUserName) {
    	MediaExport exportedMedia = PersistenceClient.getDaoFactory().getMediaExportDao().getPublicMediaExport(tripId, exportType, "TRIP", currentUserName);
		return exportedMedia;
	}
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = false;
		if (showMenu()) {
			if (PropertiesUtil.displayDevelopmentMenu()) {
				menu.add(0, MENU_MARK_NOT_SEND, 0, "Mark not send");
			}
			result = true;
		}
		return result;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case MENU_MARK_NOT_SEND:
			// Deletes the media export records the DAO holds for this trip id.
			PersistenceClient.getDaoFactory().getMediaExportDao().deleteAll(tripId);
			handled = true;
			break;
		}
		// Unmatched items return false without being passed to the superclass.
		return handled;
	}

    @Override
	protected int[] getBackgrounds() {
		return new int[]{R.drawable.book_background_left, R.drawable.book_background_right};
	}

	@Override
	protected int getContentViewId() {
		return R.layout.trip_export;
	}

	@Override
	protected int getLayoutId() {
		return R.id.trip_export_layout;
	}	

	@Override
	protected NavigationDecorator getNavigationDecorator() {
		NavigationDecorator.NavigationItem previousItem = new NavigationDecorator.NavigationItem();
        previousItem.targetIntent = IntentFactory.PREVIOUS_SCREEN_INTENT;
        if (getIntent().getStringExtra("current_activity_label") != null){
            previousItem.targetLabel = getText(R.string.TripView_title).toString();
        }
     	return new NavigationDecorator(getText(R.string.TripExport_title).toString(), null);
	}
	
    /**
     * Builds but does not start the Intent, and stores activityIndex exactly as given.
     * startExportTripForImport differs only in sending TRIP_EXPORT instead of KMZ_EXPORT.
     */
    public static Intent startExportTrip(Context context, int activityIndex, Trip trip) {
    	Intent intent = IntentFactory.getInstance().createIntent(context, IntentFactory.GOOGLE_EARTH_EXPORT);
    	intent.putExtra("CURRENT_ACTVITY_INDEX", activityIndex);
    	intent.putExtra("TRIP_ID", trip.getId());
        intent.putExtra(EXPORT_TYPE, EmailFiller.TripExportType.KMZ_EXPORT.toString());
    	return intent;
    }

    /**
     * Same Intent as startExportTrip but with the TRIP_EXPORT type. The caller also has to start
     * it.
     */
    public static Intent startExportTripForImport(Context context, int activityIndex, Trip trip) {
    	Intent intent = IntentFactory.getInstance().createIntent(context, IntentFactory.GOOGLE_EARTH_EXPORT);
    	intent.putExtra("CURRENT_ACTVITY_INDEX", activityIndex);
    	intent.putExtra("TRIP_ID", trip.getId());
        intent.putExtra(EXPORT_TYPE, EmailFiller.TripExportType.TRIP_EXPORT.toString());
    	return intent;
    }
	
	/**
	 * Starts the activity at once and stores activityIndex + 1, so callers pass their own index.
	 */
	public static void startExportGPX(Context context, int activityIndex, int tripId) {
		Intent intent = IntentFactory.getInstance().createIntent(context, IntentFactory.GOOGLE_EARTH_EXPORT);
    	intent.putExtra("TRIP_ID", tripId);
    	intent.putExtra("CURRENT_ACTVITY_INDEX", activityIndex + 1);

        intent.putExtra(EXPORT_TYPE, EmailFiller.TripExportType.GPX_EXPORT.toString());
    	context.startActivity(intent);
	}	

	/**
	 * The Flickr, Picasa and Facebook starters share one shape: the settings export screen, the
	 * enum under "ExportType", and the index, unchanged, under "ActivityIndex" rather than
	 * "CURRENT_ACTVITY_INDEX".
	 */
	public static void startExportFlickr(Context context, int activityIndex, int tripId) {
		Intent intent = IntentFactory.getInstance().createIntent(context, IntentFactory.SETTINGS_EXPORT_ACTIVITY);
    	intent.putExtra("TRIP_ID", tripId);
    	intent.putExtra("ExportType", ExportType.FLICKR);
    	intent.putExtra("ActivityIndex", activityIndex);
    	context.startActivity(intent);
	}

	/**
	 * Same as startExportFlickr except the enum value is PICASA.
	 */
	public static void startExportPicasa(Context context,	int activityIndex, int tripId) {
		Intent intent = IntentFactory.getInstance().createIntent(context, IntentFactory.SETTINGS_EXPORT_ACTIVITY);
    	intent.putExtra("TRIP_ID", tripId);
    	intent.putExtra("ExportType", ExportType.PICASA);
    	intent.putExtra("ActivityIndex", activityIndex);
    	context.startActivity(intent);
	}

	/**
	 * Same as startExportFlickr except the enum value is FACEBOOK.
	 */
	public static void startExportFacebook(Context context, int activityIndex, int tripId) {
		Intent intent = IntentFactory.getInstance().createIntent(context, IntentFactory.SETTINGS_EXPORT_ACTIVITY);
    	intent.putExtra("TRIP_ID", tripId);
    	intent.putExtra("ExportType", ExportType.FACEBOOK);
    	intent.putExtra("ActivityIndex", activityIndex);
    	context.startActivity(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
	}
}
