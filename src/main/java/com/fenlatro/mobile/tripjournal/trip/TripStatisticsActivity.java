/*
 * Shows dates, elapsed time, auto route time, distance, average speed and altitude range for one
 * trip. finishViewUpdate loads the trip by the id in the launching Intent. onResume fills the
 * dates, sets the computed fields to a calculating text, and calls populateStatistics.
 * populateStatistics works out elapsed time and reads the stored statistics on the calling thread.
 * It then posts two runnables to a Handler, and these replace the placeholders in the order they
 * were posted. Navigation leads back, or forward to the settings screen with this trip's id.
 */
package com.fenlatro.mobile.tripjournal.trip;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.fenlatro.mobile.tripjournal.common.BaseActivity;
import com.fenlatro.mobile.tripjournal.common.IntentFactory;
import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.common.MeasurementsUtil;
import com.fenlatro.mobile.tripjournal.common.NavigationDecorator;
import com.fenlatro.mobile.tripjournal.common.OrientationDecorator;
import com.fenlatro.mobile.tripjournal.common.StatisticsLog;
import com.fenlatro.mobile.tripjournal.model.Trip;
import com.fenlatro.mobile.tripjournal.model.TripStatistics;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournallite.R;

import java.text.DateFormat;
import java.util.Date;

public class TripStatisticsActivity extends BaseActivity {

	private static final String TAG = TripStatisticsActivity.class.getSimpleName();
	
	/**
	 * Sent as the current_activity_label extra with the next-screen Intent built in
	 * getNavigationDecorator.
	 */
	private static final String TRIP_STATISTICS = "trip_statistics";

	// The handler used to post the UI updates with the statistics
	private Handler handler;
	
	// the trip to be previewed
	private Trip trip;
	
    // this is the trip currently displayed in the UI
    private int currentTripId;
	
	@Override
	protected void finishViewUpdate(Bundle savedInstanceState) {

		// A Handler made with no arguments binds to the Looper of the thread creating it.
		// Runnables posted later run on that thread, one after another, in post order.
		handler = new Handler();

		// -100 marks a missing TRIP_ID extra, leaving trip null so onResume fills nothing.
		currentTripId = getIntent().getIntExtra("TRIP_ID", -100);
		
		if (currentTripId == -100) {
    		LoggingUtil.e(TAG, "No trip ID has been set to intent. An empty screen is going to be displayed!!");
    	} else {
    		trip = PersistenceClient.getDaoFactory().getTripDao().getTrip(currentTripId);
    	}
		
		// The screen view is logged even when no trip was found.
		StatisticsLog.logScreenView("Statistics");
	}

    @Override
    public void onResume() {
		super.onResume();
		// Without a trip every field keeps the text given in the layout.
		if (trip == null) {
			return;
		}
    	
    	// format the dates by taking over the settings from Android
    	DateFormat dateFormatter = DateFormat.getDateInstance(DateFormat.SHORT);
    	
    	TextView trip_start_date = (TextView) findViewById(R.id.trip_statistics_started_text);
		trip_start_date.setText(dateFormatter.format(trip.getStartDate()));
 
    	TextView trip_end_date = (TextView) findViewById(R.id.trip_statistics_ended_text);
    	Date endDate = trip.getEndDate();
    	if (endDate != null){
        	trip_end_date.setText(dateFormatter.format(endDate));
        } else {
        	trip_end_date.setText(getText(R.string.TripStatistics_ongoing_label));
        }
    	
        // These placeholders stay until the posted runnables in populateStatistics overwrite them.
        TextView tripElapsedTime = (TextView) findViewById(R.id.trip_statistics_elapsed_time_text);
        tripElapsedTime.setText(getResources().getString(R.string.TripStatistics_calculating));
        TextView tripAutoRouteOn = (TextView) findViewById(R.id.trip_statistics_auto_route_text);
		tripAutoRouteOn.setText(getResources().getString(R.string.TripStatistics_calculating));
        TextView totalDistance = (TextView) findViewById(R.id.trip_statistics_distance_text);
        totalDistance.setText(getResources().getString(R.string.TripStatistics_calculating));
        TextView averageSpeed = (TextView) findViewById(R.id.trip_statistics_average_speed_text);
        averageSpeed.setText(getResources().getString(R.string.TripStatistics_calculating));
        TextView minAltitude = (TextView) findViewById(R.id.trip_statistics_min_altitude_text);
        minAltitude.setText(getResources().getString(R.string.TripStatistics_calculating));
        TextView maxAltitude = (TextView) findViewById(R.id.trip_statistics_max_altitude_text);
        maxAltitude.setText(getResources().getString(R.string.TripStatistics_calculating));

    	populateStatistics(trip);

    }

    // fills the UI with the statistics by posting the updates to the handler
	private void populateStatistics(final Trip trip) {
		
	    LoggingUtil.d(TAG, "populating statistics for " + trip.getName());
		long time = System.currentTimeMillis();
	
    	// An ongoing trip is measured up to now. For example, a start at 10:00 with no end date,
    	// read at 12:30, gives 9,000,000 ms.
    	final Date endDate = trip.getEndDate() == null ? new Date() : trip.getEndDate();
		final long elapsed = endDate.getTime() - trip.getStartDate().getTime();
		
		handler.post(new Runnable(){
            public void run() {
                TextView tripElapsedTime = (TextView) findViewById(R.id.trip_statistics_elapsed_time_text);
                tripElapsedTime.setText(MeasurementsUtil.getTimeIntervalString(elapsed, TripStatisticsActivity.this));
            }
        });
		
		// The read runs synchronously here, before the second post. The runnable then uses the
		// captured final value.
		final TripStatistics statistics = PersistenceClient.getDaoFactory().getStatisticsDao().getTripStatistics(trip.getId());
		
	    handler.post(new Runnable(){
            public void run() {
                TextView tripAutoRouteOnText = (TextView) findViewById(R.id.trip_statistics_auto_route_text);
                TextView totalDistanceText = (TextView) findViewById(R.id.trip_statistics_distance_text);
                TextView averageSpeedText = (TextView) findViewById(R.id.trip_statistics_average_speed_text);
                TextView minAltitude = (TextView) findViewById(R.id.trip_statistics_min_altitude_text);
                TextView maxAltitude = (TextView) findViewById(R.id.trip_statistics_max_altitude_text);
                
                if (statistics.getAutoRouteTime() == null) {
            		tripAutoRouteOnText.setText(getResources().getText(R.string.TripStatistics_not_available));
                } else {
                	// The percentage uses long integer division, so it truncates. An auto route
                	// time of 1,800,000 over an elapsed 7,200,000 gives 25, and 1,000 over 3,000
                	// gives 33. The ratio assumes auto route time is in milliseconds, like
                	// elapsed.
                	tripAutoRouteOnText.setText(MeasurementsUtil.getTimeIntervalStringForTrackRouteOn(statistics.getAutoRouteTime(),TripStatisticsActivity.this)
                			.append(" (")
                			.append(statistics.getAutoRouteTime() * 100 / elapsed)
                			.append("%)"));
                }
	        	
            	Double totalDistance = statistics.getDistance();
	        	
                if (totalDistance == null) {
                	totalDistanceText.setText(getResources().getText(R.string.TripStatistics_not_available));
                } else {
                	String[] distanceString = MeasurementsUtil.getDistanceString(totalDistance, TripStatisticsActivity.this);
                	totalDistanceText.setText(distanceString[0] + " " + distanceString[1]);
                }
                
                final Double autoRouteDistance = statistics.getAutoRouteDistance();
        		final Long autoRouteTime = statistics.getAutoRouteTime();
        		
                String[] speedString;

			    // Comparing string forms means a trip counts as imported only when its status text
			    // equals IMPORTED's name. Every other trip falls through to the auto route
			    // calculation.
			    if (TripImportStatus.IMPORTED.toString().equals(String.valueOf(trip.getImportStatus()))) {

                    // for imported trips the speed read from the file is kept in the distance up value
			    	final Double speedFromXml = statistics.getDistanceUp();
                    if (speedFromXml != null) {
                        // The stored speed is multiplied by 3.6, so 10 becomes 36.0.
                        speedString = MeasurementsUtil.getSpeedString((float) (3600 * speedFromXml / 1000), TripStatisticsActivity.this);
                    } else {
                        speedString = MeasurementsUtil.getSpeedString(null, TripStatisticsActivity.this);
                    }
			    } else //proceed with standard calculation based on auto route distance
			    if (autoRouteDistance != null && autoRouteTime != null && autoRouteTime > 0) {
				    speedString = MeasurementsUtil.getSpeedString((float) (3600 * autoRouteDistance / autoRouteTime), TripStatisticsActivity.this);
			    } else {
				    // Passing null asks getSpeedString for its no-value form. As in the other
				    // branches, element 0 and element 1 are joined with a space.
				    speedString = MeasurementsUtil.getSpeedString(null, TripStatisticsActivity.this);
			    }
                averageSpeedText.setText(speedString[0] + " " + speedString[1]);
	        	
                // Each altitude is shown independently, so one can be available while the other is
                // not.
                if (statistics.getMinAltitude() == null) {
                	minAltitude.setText(getResources().getText(R.string.TripStatistics_not_available));
                } else {
                	String[]  altitudeString = MeasurementsUtil.getAltitudeString(statistics.getMinAltitude(), TripStatisticsActivity.this);               	
                	minAltitude.setText(altitudeString[0] + " " + altitudeString[1]);
                }
	                
	            if (statistics.getMaxAltitude() == null) {
	            	maxAltitude.setText(getResources().getText(R.string.TripStatistics_not_available));
                } else {
                	String[] altitudeString = MeasurementsUtil.getAltitudeString(statistics.getMaxAltitude(), TripStatisticsActivity.this);
                	maxAltitude.setText(altitudeString[0] + " " + altitudeString[1]);
                }
            }
        });
	    
	    // The measured time covers only the synchronous part. The posted runnables have not run
	    // yet when this is logged.
	    LoggingUtil.d(TAG, "done populating statistics for " + trip.getName() + " in " + (System.currentTimeMillis() - time) + "ms");
	}

    @Override
	public NavigationDecorator getNavigationDecorator() {
		  // The previous item returns to the prior screen. The next item opens the settings screen
		  // for the same trip id, tagged with TRIP_STATISTICS.
		  NavigationDecorator.NavigationItem previousItem = new NavigationDecorator.NavigationItem();
          previousItem.targetIntent = IntentFactory.PREVIOUS_SCREEN_INTENT;
          previousItem.targetLabel = getText(R.string.TripStatistics_previous_label).toString();
          NavigationDecorator.NavigationItem nexItem = new NavigationDecorator.NavigationItem();
          Intent intent = IntentFactory.getInstance().createIntent(getApplicationContext(), IntentFactory.SETTINGS_SCREEN);
          intent.putExtra("TRIP_ID", currentTripId);
          intent.putExtra("current_activity_label", TRIP_STATISTICS);
          nexItem.targetIntent = intent;
          nexItem.targetLabel = getText(R.string.TripStatistics_next_label).toString();
          // The title text is trimmed before it is handed to the decorator.
          return new NavigationDecorator(getText(R.string.TripStatistics_title).toString().trim(), nexItem);
	}

	@Override
	public OrientationDecorator getOrientationDecorator() {
		return super.getOrientationDecorator();
	}
	
    @Override
	protected int[] getBackgrounds() {
		  return new int[]{R.drawable.book_background_left, R.drawable.book_background_right};
	}

    @Override
	protected int getContentViewId() {
		return R.layout.trip_statistics;
	}
	
	@Override
	protected int getLayoutId() {
		return R.id.trip_statistics_layout;
	}
}
