/*
 * Checks the statistics screen for a recorded trip and for an imported, ongoing one. setUp resets
 * ExportDatabase and takes the DaoFactory; store() saves a trip and reads its statistics row, the
 * test fills that row, and show() saves it and opens the screen through an IntentFactory intent.
 * text() reads from the screen field that show() sets, so show must run first in each test.
 */
package com.fenlatro.mobile.tripjournal.trip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenlatro.mobile.tripjournal.common.IntentFactory;
import com.fenlatro.mobile.tripjournal.model.Trip;
import com.fenlatro.mobile.tripjournal.model.TripStatistics;
import com.fenlatro.mobile.tripjournal.persistence.DaoFactory;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.persistence.sql.ExportDatabase;
import com.fenlatro.mobile.tripjournallite.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.DateFormat;
import java.util.Date;

/**
 * The statistics of a recorded and of an imported trip, and the way on to the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class TripStatisticsActivityTest {

    /**
     * One hour in milliseconds, used both for trip dates and for durations.
     */
    private static final long HOUR = 3600000L;

    private DaoFactory dao;
    private TripStatisticsActivity screen;

    @Before
    public void setUp() {
        // The reset gives each test an empty store, so the trips and the current trip come only
        // from this test.
        ExportDatabase.reset();
        dao = PersistenceClient.getDaoFactory();
    }

    /** Stores the trip, as the recorder or the import leaves them, and its statistics. */
    private TripStatistics store(Trip trip) {
        trip.setName("Ridge");
        // saveTrip returns the stored trip with its id, which is used to read back the statistics
        // row for the caller to fill.
        return dao.getStatisticsDao().getTripStatistics(dao.getTripDao().saveTrip(trip).getId());
    }

    /** Saves the statistics and opens the screen on their trip. */
    private int show(TripStatistics statistics) {
        // The trip id is taken from the saved statistics so the screen opens on that same trip.
        int tripId = dao.getStatisticsDao().saveTripStatistics(statistics).getTripId();
        Intent intent = IntentFactory.getInstance().createIntent(RuntimeEnvironment.getApplication(),
                IntentFactory.TRIP_STATISTICS).putExtra("TRIP_ID", tripId);
        screen = Robolectric.buildActivity(TripStatisticsActivity.class, intent).setup().get();
        return tripId;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void recordedTripShowsItsTimesDistanceSpeedAndAltitudes() {
        Trip trip = new Trip();
        // Start at 10 h and end at 12 h give an elapsed time of 02:00:00.
        trip.setStartDate(new Date(10 * HOUR));
        trip.setEndDate(new Date(12 * HOUR));
        TripStatistics statistics = store(trip);
        // Half an hour of auto-route time out of two hours shows as 25%.
        statistics.setAutoRouteTime(HOUR / 2);
        statistics.setAutoRouteDistance(10000.0);
        statistics.setDistance(12345.0);
        statistics.setDistanceUp(800.0);
        statistics.setMinAltitude(400.4f);
        statistics.setMaxAltitude(1200.6f);
        int tripId = show(statistics);

        DateFormat date = DateFormat.getDateInstance(DateFormat.SHORT);
        assertEquals(date.format(trip.getStartDate()), text(R.id.trip_statistics_started_text));
        assertEquals(date.format(trip.getEndDate()), text(R.id.trip_statistics_ended_text));
        assertEquals("02:00:00", text(R.id.trip_statistics_elapsed_time_text));
        assertEquals("00:30:00 (25%)", text(R.id.trip_statistics_auto_route_text));
        // 12345 m shows as kilometres with two decimals: 12.35 km.
        assertEquals("12.35 km", text(R.id.trip_statistics_distance_text));
        // the route's 10 km in half an hour
        assertEquals("20.0 km/h", text(R.id.trip_statistics_average_speed_text));
        // Altitudes are rounded to whole metres: 400.4 becomes 400 and 1200.6 becomes 1201.
        assertEquals("400 m", text(R.id.trip_statistics_min_altitude_text));
        assertEquals("1201 m", text(R.id.trip_statistics_max_altitude_text));

        ViewGroup layout = (ViewGroup) screen.findViewById(R.id.trip_statistics_layout);
        // The layout's last child leads on to the settings; the intent must carry the trip id and
        // the "trip_statistics" label.
        layout.getChildAt(layout.getChildCount() - 1).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        // Components are compared with an intent made by IntentFactory, so the test does not name
        // the settings class itself.
        assertEquals(IntentFactory.getInstance().createIntent(screen, IntentFactory.SETTINGS_SCREEN).getComponent(),
                next.getComponent());
        assertEquals(tripId, next.getIntExtra("TRIP_ID", 0));
        assertEquals("trip_statistics", next.getStringExtra("current_activity_label"));
    }

    @Test
    public void importedOngoingTripTakesItsSpeedFromTheFile() {
        Trip trip = new Trip();
        // A start three hours ago with no end date makes the trip ongoing.
        trip.setStartDate(new Date(new Date().getTime() - 3 * HOUR));
        trip.setImportStatus(TripImportStatus.IMPORTED);
        TripStatistics statistics = store(trip);
        // an imported trip keeps the speed of the file (m/s) as its distance up
        statistics.setDistanceUp(5.0);
        show(statistics);

        String notAvailable = screen.getString(R.string.TripStatistics_not_available);
        // Without an end date the ended field shows the ongoing label.
        assertEquals(screen.getString(R.string.TripStatistics_ongoing_label), text(R.id.trip_statistics_ended_text));
        // measured up to now
        assertTrue(text(R.id.trip_statistics_elapsed_time_text).startsWith("03:00:0"));
        // 5 m/s times 3.6 gives 18.0 km/h.
        assertEquals("18.0 km/h", text(R.id.trip_statistics_average_speed_text));
        // For an imported trip the auto route, distance and both altitudes show the not-available
        // text.
        assertEquals(notAvailable, text(R.id.trip_statistics_auto_route_text));
        assertEquals(notAvailable, text(R.id.trip_statistics_distance_text));
        assertEquals(notAvailable, text(R.id.trip_statistics_min_altitude_text));
        assertEquals(notAvailable, text(R.id.trip_statistics_max_altitude_text));
    }
}
