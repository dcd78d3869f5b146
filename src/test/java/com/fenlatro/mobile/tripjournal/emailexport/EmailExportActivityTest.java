/*
 * Each test saves photos through photo, opens EmailExportActivity with an intent from
 * TripExportActivity and, through export, presses Export and reads the extras of the screen it
 * starts. setUp saves the trip and one manual contact tied to it, and the archive test removes
 * that contact to show that export needs a recipient. The open helper builds a fresh screen each
 * time, so a test can reopen the same intent after changing the database.
 */
package com.fenlatro.mobile.tripjournal.emailexport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.fenlatro.mobile.tripjournal.emailexport.contacts.ContactType;
import com.fenlatro.mobile.tripjournal.emailexport.export.MailExportPopupActivity;
import com.fenlatro.mobile.tripjournal.emailexport.gpx.GpxExportProgressActivity;
import com.fenlatro.mobile.tripjournal.emailexport.kmzexport.KmzExportPopupActivity;
import com.fenlatro.mobile.tripjournal.model.Contact;
import com.fenlatro.mobile.tripjournal.model.LocationData;
import com.fenlatro.mobile.tripjournal.model.Picture;
import com.fenlatro.mobile.tripjournal.model.Trip;
import com.fenlatro.mobile.tripjournal.model.Waypoint;
import com.fenlatro.mobile.tripjournal.persistence.DaoFactory;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.persistence.sql.ExportDatabase;
import com.fenlatro.mobile.tripjournal.trip.TripExportActivity;
import com.fenlatro.mobile.tripjournallite.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.Date;

/**
 * The e-mail export screen, started with the intents TripExportActivity builds: the picture
 * attached, the export button's rules and the progress screen each export type starts.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailExportActivityTest {

    /**
     * Shared by the helpers and tests; setUp fills them anew before each test.
     */
    private Application app;
    private DaoFactory dao;
    private Trip trip;

    @Before
    public void setUp() {
        ExportDatabase.reset();
        app = RuntimeEnvironment.getApplication();
        dao = PersistenceClient.getDaoFactory();
        trip = new Trip();
        trip.setName("Alps");
        trip.setStartDate(new Date(1000000));
        // saveTrip's return replaces the local trip, so trip.getId() is the stored id that every
        // TRIP_ID check compares against.
        trip = dao.getTripDao().saveTrip(trip);
        Contact anna = new Contact();
        anna.setEmail("anna@example.org");
        anna.setDisplayName("Anna");
        anna.setType(ContactType.MANUAL);
        anna.setTripIds(Arrays.asList(trip.getId()));
        dao.getContactDao().saveContact(anna);
    }

    /**
     * The created time is the time taken: Lake (2000000) is older than Peak (3000000), which is
     * why an open trip shows Peak; the returned item carries the stored id compared with PHOTO_ID.
     */
    private Picture photo(String name, long taken, int position) {
        Picture p = new Picture();
        p.setTripId(trip.getId());
        p.setName(name);
        p.setCreated(new Date(taken));
        p.setPosition(position);
        p.setData(new byte[] {1});
        return dao.getMediaDao().saveMediaItem(p, true);
    }

    /**
     * setup() runs create, start and resume, so the screen has read its intent before the test
     * looks at its views.
     */
    private static EmailExportActivity open(Intent intent) {
        return Robolectric.buildActivity(EmailExportActivity.class, intent).setup().get();
    }

    /** Presses Export and returns the progress screen's intent; the export screen closes. */
    private static Intent export(EmailExportActivity screen, Class<?> progress) {
        screen.findViewById(R.id.start_export_button).performClick();
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(progress.getName(), started.getComponent().getClassName());
        assertTrue(screen.isFinishing());
        return started;
    }

    @Test
    public void kmzExportSendsThePicturePickedInThePicker() {
        Picture lake = photo("Lake", 2000000, 1);
        photo("Peak", 3000000, 2);
        EmailExportActivity screen = open(TripExportActivity.startExportTrip(app, 2, trip));
        // an open trip shows its last photo taken
        assertEquals("Peak", ((TextView) screen.findViewById(R.id.kmz_default_photo_name)).getText().toString());

        screen.findViewById(R.id.kmz_tap_button).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(EmailExportImagePickerActivity.class.getName(), pick.intent.getComponent().getClassName());
        EmailExportImagePickerActivity picker = Robolectric.buildActivity(EmailExportImagePickerActivity.class, pick.intent)
                .setup().get();
        GridView grid = (GridView) picker.findViewById(R.id.trip_gallery);
        assertEquals(2, grid.getAdapter().getCount());
        // Grid items are picture ids, so the test finds Lake's position instead of assuming an
        // order: if item 0 equals Lake's id it clicks 0, otherwise 1.
        int position = grid.getAdapter().getItem(0).equals(lake.getId()) ? 0 : 1;
        grid.performItemClick(null, position, 0);
        assertTrue(picker.isFinishing());
        // The picker's result code and intent are handed back to the export screen, which then
        // holds Lake as the picture to send.
        shadowOf(screen).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        ((EditText) screen.findViewById(R.id.email_message_editText)).setText("Hi all");
        Intent popup = export(screen, KmzExportPopupActivity.class);
        assertEquals(trip.getId(), popup.getIntExtra("TRIP_ID", -1));
        // Lake was picked, so it replaces Peak, the photo the screen first showed.
        assertEquals(lake.getId(), popup.getIntExtra("PHOTO_ID", -1));
        assertEquals("Hi all", popup.getStringExtra(EmailExportActivity.MESSAGE));
    }

    @Test
    public void gpxExportNeedsSomethingLocated() {
        Picture lake = photo("Lake", 2000000, 1);
        Activity hub = Robolectric.buildActivity(Activity.class).setup().get();
        // startExportGPX starts the screen from an activity, so a plain activity captures the
        // intent, which is reused for both opens below.
        TripExportActivity.startExportGPX(hub, 1, trip.getId());
        Intent start = shadowOf(hub).getNextStartedActivity();
        // With a photo but no waypoint, the trip has nothing located, so Export stays disabled.
        assertFalse(open(start).findViewById(R.id.start_export_button).isEnabled());

        Waypoint bern = new Waypoint(trip.getId());
        bern.setCreated(new Date(2000000));
        bern.setLocation(new LocationData(new Location("gps")), true);
        dao.getWaypointDao().saveWaypoint(bern);
        // A waypoint with a location is enough for a new screen from the same intent to enable
        // Export.
        Intent progress = export(open(start), GpxExportProgressActivity.class);
        assertEquals(trip.getId(), progress.getIntExtra("TRIP_ID", -1));
        // Lake, the trip's only photo, goes out as PHOTO_ID.
        assertEquals(lake.getId(), progress.getIntExtra("PHOTO_ID", -1));
    }

    @Test
    public void tripArchiveExportHidesThePictureAndNeedsARecipient() {
        photo("Lake", 2000000, 1);
        Intent start = TripExportActivity.startExportTripForImport(app, 2, trip);
        EmailExportActivity screen = open(start);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.kmz_default_photo_thumb).getVisibility());
        Intent popup = export(screen, MailExportPopupActivity.class);
        assertTrue((popup.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals(trip.getId(), popup.getIntExtra("TRIP_ID", -1));
        // 0 differs from the -1 default, so the extra is sent, holding 0 although the trip has a
        // photo.
        assertEquals(0, popup.getIntExtra("PHOTO_ID", -1));

        // Removing Anna leaves the trip without a recipient, so a reopened screen disables Export.
        dao.getContactDao().deleteUsedContactsForTrip(trip.getId());
        assertFalse(open(start).findViewById(R.id.start_export_button).isEnabled());
    }
}
