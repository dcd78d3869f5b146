/*
 * Tests the trip import service end to end against the mail export. A trip with waypoints, a
 * two-segment route, photos and notes is saved and exported, the database is wiped, and the
 * exported archive is handed to the service. importArchive starts the service and polls its
 * notification until the finished title shows; the notification's content intent then gives the
 * imported trip id. Checks cover the trip, waypoints, media-store files, notes, route, statistics
 * screen, gallery thumbnails and stored picture size. For a non-zip file and a zip without a trip,
 * they cover the error flag and an empty trips table.
 */
package com.fenlatro.mobile.tripjournal.importtrip.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlatro.mobile.tripjournal.common.IntentFactory;
import com.fenlatro.mobile.tripjournal.emailexport.export.TripExporter;
import com.fenlatro.mobile.tripjournal.importtrip.TripImportStopServiceActivity;
import com.fenlatro.mobile.tripjournal.model.LocationData;
import com.fenlatro.mobile.tripjournal.model.Note;
import com.fenlatro.mobile.tripjournal.model.Picture;
import com.fenlatro.mobile.tripjournal.model.Track;
import com.fenlatro.mobile.tripjournal.model.Trip;
import com.fenlatro.mobile.tripjournal.model.TripStatistics;
import com.fenlatro.mobile.tripjournal.model.Waypoint;
import com.fenlatro.mobile.tripjournal.persistence.DaoFactory;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.persistence.sql.ExportDatabase;
import com.fenlatro.mobile.tripjournal.persistence.sql.ObjectMapper;
import com.fenlatro.mobile.tripjournal.photo.NewGallery;
import com.fenlatro.mobile.tripjournal.services.MediaServiceClient;
import com.fenlatro.mobile.tripjournal.trip.TripImportStatus;
import com.fenlatro.mobile.tripjournal.trip.TripStatisticsActivity;
import com.fenlatro.mobile.tripjournallite.R;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import host.Host;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TripImportServiceTest {

    private Application app;
    private DaoFactory dao;

    @Before
    public void setUp() {
        ExportDatabase.reset();
        // The import task runs at once, so the main looper sees its progress only once it is done:
        // the service's error path changes the notification on the task's thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Providers and the media service are set up before the service starts, and the main
        // looper is idled so that start is handled before the DAO factory is fetched.
        Host.registerProviders();
        Host.bindMediaService();
        app = RuntimeEnvironment.getApplication();
        MediaServiceClient.startService(app);
        shadowOf(Looper.getMainLooper()).idle();
        dao = PersistenceClient.getDaoFactory();
    }

    @Test
    public void importsTheTripArchiveThatTheMailExportSends() throws Exception {
        Trip trip = new Trip();
        trip.setName("Alps & lakes");
        trip.setStartDate(new Date(1000000));
        trip.setEndDate(new Date(9000000));
        trip = dao.getTripDao().saveTrip(trip);
        // Start is created at 1000000 ms at latitude 46.0, and Summit below at 5000000 ms and
        // 46.2; both get longitude 7.5 from point().
        Waypoint start = dao.getWaypointDao().saveWaypoint(point(new Waypoint(trip.getId()), "Start", 1000000, 46.0));
        Waypoint summit = point(new Waypoint(trip.getId()), "Summit", 5000000, 46.2);
        // in the route's last segment, followed by the trip photo taken without a fix
        summit.setSegmentId(2);
        summit = dao.getWaypointDao().saveWaypoint(summit);
        // Four route points one minute apart, from 2000000 to 2180000 ms, at latitudes 46.00 to
        // 46.03 (i / 100.0 is a double division); points 0 and 1 form segment 1, and points 2 and
        // 3 form segment 2.
        for (int i = 0; i < 4; i++) {
            Track track = point(new Track(), null, 2000000 + i * 60000, 46.0 + i / 100.0);
            track.setTripId(trip.getId());
            track.setSegmentId(i < 2 ? 1 : 2);
            dao.getStatisticsDao().updateTrackStatistics(track);
            dao.getTrackDao().saveTrack(track);
        }
        // Two photos sit on waypoints and one, with waypoint id -1, on the trip alone; the notes
        // likewise split into one trip note and one waypoint note.
        photo(trip.getId(), start.getId(), "Lake", "Blue water");
        photo(trip.getId(), summit.getId(), "Cross", "Windy");
        photo(trip.getId(), -1, "Peak", null);
        note(trip.getId(), -1, "Sunny day");
        note(trip.getId(), summit.getId(), "Lunch");

        // The export starts an activity whose EXTRA_STREAM extra holds the archive's URI, read on
        // the next line.
        new TripExporter().export(app, trip.getId(), "", -1);
        Uri archive = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM);
        // Route and statistics are taken from the original trip before the wipe, so the imported
        // copy can be compared with them.
        List<String> route = route(trip.getId());
        TripStatistics statistics = dao.getStatisticsDao().getTripStatistics(trip.getId());
        // Average speed is 1000 times the auto-route distance over the auto-route time. The
        // statistics screen below must show 3.6 times it with one decimal, e.g. 2.5 shows as 9.0
        // km/h.
        double speed = 1000d * statistics.getAutoRouteDistance() / statistics.getAutoRouteTime();
        // The recipient's phone, whose database is empty: trip names are unique.
        ExportDatabase.reset();
        app.deleteDatabase("tripjournal.db");
        // The finished notification's content intent is the intent it would open: the stop
        // activity with IsFinished and the new TRIP_ID.
        Intent opened = shadowOf(importArchive(archive).contentIntent).getSavedIntent();

        assertEquals(TripImportStopServiceActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("IsFinished", false));
        int importedId = opened.getIntExtra("TRIP_ID", 0);
        Trip imported = dao.getTripDao().getTrip(importedId);
        assertEquals(TripImportStatus.IMPORTED, imported.getImportStatus());
        assertEquals("Alps & lakes", imported.getName());
        assertEquals(trip.getEndDate(), imported.getEndDate());

        List<Waypoint> waypoints = waypoints(importedId);
        // The waypoints come back as Start, then Summit; latitude is stored scaled by a million,
        // so 46200000 divided by 1E6 gives 46.2.
        assertEquals(2, waypoints.size());
        assertEquals("Start", waypoints.get(0).getName());
        assertEquals("Zermatt", waypoints.get(0).getLocation().getCity());
        assertEquals(46.2, waypoints.get(1).getLocation().getGeoLatitude() / 1E6, 1E-5);
        // media() also asserts that each waypoint has exactly one photo and that its file in the
        // media store is not empty.
        assertEquals("Lake Blue water", media(importedId, waypoints.get(0).getId()));
        assertEquals("Cross Windy", media(importedId, waypoints.get(1).getId()));
        // Three items: the two waypoint photos and the trip photo with waypoint -1.
        assertEquals(3, count(dao.getMediaDao().getTripMediaItems(importedId)));
        // The Peak photo was saved with a null comment, which string concatenation renders as
        // null.
        assertEquals("Peak null", media(importedId, -1));
        assertEquals("Sunny day", noteText(dao.getNoteDao().getTripNotesWithoutWaypointNotes(importedId)));
        assertEquals("Lunch", noteText(dao.getNoteDao().getWaypointNotes(importedId, waypoints.get(1).getId())));

        // The imported route must match point for point, with the same segment bars and no-fix
        // item, to five decimals.
        assertEquals(route, route(importedId));
        assertEquals(4, dao.getTrackDao().getTrackCount(importedId));
        assertEquals(speed, dao.getStatisticsDao().getTripStatistics(importedId).getDistanceUp(), 0.01);
        TripStatisticsActivity statisticsScreen = Robolectric.buildActivity(TripStatisticsActivity.class,
                new Intent(app, TripStatisticsActivity.class).putExtra("TRIP_ID", importedId)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(String.format(Locale.US, "%.1f km/h", 3.6 * speed), ((TextView) statisticsScreen
                .findViewById(R.id.trip_statistics_average_speed_text)).getText().toString());

        // the grid shows each photo's own thumbnail, and the full-screen gallery has a picture of each
        GridView grid = (GridView) Robolectric.buildActivity(NewGallery.class, IntentFactory.getInstance()
                .createIntent(app, IntentFactory.TRIP_PHOTOS).putExtra("TRIP_ID", importedId)).setup().get()
                .findViewById(R.id.trip_gallery);
        assertEquals(3, grid.getCount());
        // Each cell's photo name gives back the colour it was painted with in photo(). The
        // thumbnail's pixel at (48, 48) must lie within a summed channel distance of 24 of that
        // colour, which leaves room for JPEG loss at quality 90.
        for (int i = 0; i < grid.getCount(); i++) {
            View cell = grid.getChildAt(i);
            int colour = colour(((TextView) cell.findViewById(R.id.photo_name)).getText().toString());
            int shown = ((BitmapDrawable) ((ImageView) cell.findViewById(R.id.photo_thumb_img)).getDrawable())
                    .getBitmap().getPixel(48, 48);
            assertTrue(Math.abs(Color.red(colour) - Color.red(shown)) + Math.abs(Color.blue(colour) - Color.blue(shown))
                    + Math.abs(Color.green(colour) - Color.green(shown)) < 24);
        }
        // Every stored picture must decode to 96 pixels wide, down from the 160-pixel source that
        // photo() writes.
        Cursor gallery = dao.getMediaDao().getTripMediaItemsWithData(importedId);
        while (gallery.moveToNext()) {
            byte[] picture = ObjectMapper.mapPicture(gallery, true).getData();
            assertEquals(96, BitmapFactory.decodeByteArray(picture, 0, picture.length).getWidth());
        }
        gallery.close();

        // Opening the stop activity with the notification's intent must stop the import service.
        Robolectric.buildActivity(TripImportStopServiceActivity.class, opened).create();
        assertEquals(TripImportService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void anArchiveWithoutTripFailsAndWritesNoTrip() throws Exception {
        // Two bad archives: plain text that is no zip at all, and a valid zip whose only entry is
        // a KML document with no trip in it.
        File notZip = new File(app.getFilesDir(), "notes.tjz");
        FileUtils.writeStringToFile(notZip, "no archive");
        File noTrip = new File(app.getFilesDir(), "map.tjz");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(noTrip));
        zip.putNextEntry(new ZipEntry("doc.xml"));
        zip.write("<kml><name>Map</name></kml>".getBytes("UTF-8"));
        zip.close();

        // Both must still end with a finished notification, whose intent carries Error set to
        // true.
        for (File archive : new File[] {notZip, noTrip}) {
            Intent opened = shadowOf(importArchive(Uri.fromFile(archive)).contentIntent).getSavedIntent();
            assertTrue(opened.getBooleanExtra("Error", false));
        }
        // restarted by the system after it killed the service, which is sticky: no intent comes
        assertEquals(Service.START_STICKY, Robolectric.buildService(TripImportService.class).create().get()
                .onStartCommand(null, 0, 1));
        // Neither archive, nor the restart without an intent, may leave a trip behind.
        assertEquals(0, dao.getTripDao().getTripCount());
    }

    /**
     * Starts the import service with the archive's URI as the phone does and waits for its
     * finished notification.
     */
    private Notification importArchive(Uri archive) throws Exception {
        Intent intent = new Intent(app, TripImportService.class);
        // The URI is split into its scheme and its scheme-specific part, each under its own extra
        // key.
        intent.putExtra(TripImportService.SCHEME, archive.getScheme());
        intent.putExtra(TripImportService.SSP, archive.getSchemeSpecificPart());
        // Created and started with flags 0 and start id 1.
        Robolectric.buildService(TripImportService.class, intent).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        String finished = app.getString(R.string.import_trip_import_finished);
        // Up to 400 polls 25 ms apart, about ten seconds of sleep in all, with the main looper
        // idled on each pass so that posted notification updates land.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The notification is looked up by the id of its layout resource.
            Notification notification = shadowOf(manager).getNotification(R.layout.import_trip_notification_layout);
            // String.valueOf turns a missing title into the text null instead of throwing, so an
            // unset title just keeps the loop polling.
            if (finished.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                return notification;
            }
            Thread.sleep(25);
        }
        // fail throws, so the return below is never reached; the method's return type requires it.
        fail("The import did not finish.");
        return null;
    }

    /**
     * Shared by waypoints, route points and photos: every point lies at longitude 7.5 in Zermatt,
     * CH, at altitude 1600 plus its latitude, e.g. 1646.2 for 46.2.
     */
    private <T extends Track> T point(T point, String name, long created, double latitude) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(7.5);
        location.setAltitude(1600 + latitude);
        LocationData data = new LocationData(location);
        data.setCountry("CH");
        data.setCity("Zermatt");
        point.setName(name);
        point.setCreated(new Date(created));
        point.setLocation(data, true);
        return point;
    }

    /** The colour of the photo of that name. */
    private static int colour(String name) {
        // Forces the alpha byte to opaque over the name's hash, so each name always maps to the
        // same opaque colour.
        return 0xFF000000 | name.hashCode();
    }

    /**
     * A photo of one colour in the phone's gallery; one outside waypoints is the route's last
     * item, taken without a fix.
     */
    private void photo(int tripId, int waypointId, String name, String comment) throws Exception {
        File file = new File(app.getFilesDir(), name + ".jpg");
        Bitmap bitmap = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour(name));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        FileUtils.writeByteArrayToFile(file, jpeg.toByteArray());
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        Uri uri = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        // Waypoint photos are stamped 3000000 plus the waypoint id. The trip photo is stamped
        // 8500000, after every route point and before the 9000000 end date. All of them sit at
        // latitude 46.1.
        Picture picture = point(new Picture(), name, waypointId > 0 ? 3000000 + waypointId : 8500000, 46.1);
        // Re-sets the location with the second argument true for waypoint photos and false for the
        // trip photo.
        picture.setLocation(picture.getLocation(), waypointId > 0);
        picture.setTripId(tripId);
        picture.setWaypointId(waypointId);
        picture.setComment(comment);
        // The media store's row id, the last path segment of the inserted URI, links the picture
        // to its full-size file.
        picture.setFullSizeId(Integer.parseInt(uri.getLastPathSegment()));
        dao.getMediaDao().saveMediaItem(picture, false);
    }

    private void note(int tripId, int waypointId, String text) {
        Note note = new Note();
        note.setTripId(tripId);
        note.setWaypointId(waypointId);
        note.setCreated(new Date(4000000));
        note.setText(text);
        dao.getNoteDao().saveNote(note);
    }

    private List<Waypoint> waypoints(int tripId) {
        List<Waypoint> waypoints = new ArrayList<Waypoint>();
        Cursor c = dao.getWaypointDao().getWaypoints(tripId);
        while (c.moveToNext()) {
            waypoints.add(ObjectMapper.mapWaypoint(c));
        }
        c.close();
        return waypoints;
    }

    /**
     * The name and comment of the waypoint's only photo, whose file the media store holds.
     */
    private String media(int tripId, int waypointId) {
        Cursor c = dao.getMediaDao().getPictures(tripId, waypointId);
        // Exactly one picture must match, so a duplicated import fails here.
        assertEquals(1, c.getCount());
        c.moveToFirst();
        Picture picture = ObjectMapper.mapPicture(c, false);
        c.close();
        // The media store row is looked up by fullSizeId; its second column is read as the file
        // path, and that file must hold data.
        Cursor file = app.getContentResolver().query(Uri.withAppendedPath(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + picture.getFullSizeId()), null, null, null, null);
        file.moveToFirst();
        assertTrue(new File(file.getString(1)).length() > 0);
        file.close();
        return picture.getName() + " " + picture.getComment();
    }

    /**
     * Asserts that the cursor holds exactly one note, then returns its text and closes the cursor.
     */
    private String noteText(Cursor c) {
        assertEquals(1, c.getCount());
        c.moveToFirst();
        String text = ObjectMapper.mapNote(c).getText();
        c.close();
        return text;
    }

    private int count(Cursor c) {
        int count = c.getCount();
        c.close();
        return count;
    }

    /**
     * The trip's route as the map draws it: the place (as exported, to float precision) and time
     * of each point in time order, with a bar where a segment starts, or the time alone of an item
     * without a fix.
     */
    private List<String> route(int tripId) {
        List<String> route = new ArrayList<String>();
        // Starts at -1, so the first point always opens with a bar, since the segment ids used
        // here are positive.
        int segment = -1;
        Cursor c = dao.getTrackDao().getCompleteRouteTrack(tripId);
        while (c.moveToNext()) {
            Track track = ObjectMapper.mapTrack(c);
            LocationData l = track.getLocation();
            // For example, a point at 46.01, 7.5 taken at 2060000 ms in the same segment as the
            // item before it becomes 46.01000,7.50000@2060000. A point that opens a new segment
            // gets a leading bar and space.
            route.add(l == null ? "no fix@" + track.getCreated().getTime() : String.format(Locale.US,
                    "%s%.5f,%.5f@%d", track.getSegmentId() == segment ? "" : "| ", l.getLatitude(), l.getLongitude(),
                    track.getCreated().getTime()));
            // Updated for items without a fix too, so the item after one of them is compared with
            // that item's segment.
            segment = track.getSegmentId();
        }
        c.close();
        return route;
    }
}
