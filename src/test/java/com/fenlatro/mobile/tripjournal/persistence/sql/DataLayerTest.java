/*
 * Runs the DAOs from PersistenceClient's DaoFactory against a real SQLite database under
 * Robolectric. It covers trips, waypoints and notes, media, the merged route, statistics, contacts
 * and exports, the table dump, and schema upgrades. The helpers fill model objects, save them
 * through the DAOs and return the saved instances, whose ids the later queries use. Every test
 * gets a new database helper before it fetches the factory, so rows from earlier tests do not show
 * up in counts and orderings.
 */
package com.fenlatro.mobile.tripjournal.persistence.sql;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.fenlatro.mobile.tripjournal.TripJournalApplication;
import com.fenlatro.mobile.tripjournal.exporter.ExportType;
import com.fenlatro.mobile.tripjournal.model.Contact;
import com.fenlatro.mobile.tripjournal.model.LocationData;
import com.fenlatro.mobile.tripjournal.model.MediaExport;
import com.fenlatro.mobile.tripjournal.model.Note;
import com.fenlatro.mobile.tripjournal.model.Picture;
import com.fenlatro.mobile.tripjournal.model.Track;
import com.fenlatro.mobile.tripjournal.model.Trip;
import com.fenlatro.mobile.tripjournal.model.TripStatistics;
import com.fenlatro.mobile.tripjournal.model.Waypoint;
import com.fenlatro.mobile.tripjournal.persistence.DaoFactory;
import com.fenlatro.mobile.tripjournal.persistence.MediaDao;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.persistence.TrackDao;
import com.fenlatro.mobile.tripjournal.persistence.TripDao;
import com.fenlatro.mobile.tripjournal.trip.TripManager;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.Date;

/**
 * The data layer as the application joins it: DAOs of PersistenceClient over the providers.
 */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    /**
     * This is fetched again for every test, after the database helper has been replaced.
     */
    private DaoFactory dao;

    @Before
    public void setUp() {
        // Replacing the helper comes before getDaoFactory, so each test starts on a fresh
        // database.
        ExportDatabase.reset();
        dao = PersistenceClient.getDaoFactory();
    }

    /**
     * Every trip starts at 1000 ms. The returned trip is the saved one and carries the id that the
     * other helpers need.
     */
    private Trip trip(String name) {
        Trip t = new Trip();
        t.setName(name);
        t.setStartDate(new Date(1000));
        return dao.getTripDao().saveTrip(t);
    }

    /**
     * The provider is always "gps" and the accuracy is always 5. Only position and altitude vary
     * between calls.
     */
    private static LocationData at(double lat, double lon, int altitude) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAltitude(altitude);
        l.setAccuracy(5);
        return new LocationData(l);
    }

    /**
     * This is generic so that Waypoint, Picture and Track share one setup and the caller gets back
     * its own subtype.
     */
    private static <T extends Track> T point(T p, int tripId, String name, long created, LocationData loc) {
        p.setTripId(tripId);
        p.setName(name);
        p.setCreated(new Date(created));
        p.setLocation(loc, true);
        return p;
    }

    private Waypoint waypoint(int tripId, String name, long created, LocationData loc) {
        return dao.getWaypointDao().saveWaypoint(point(new Waypoint(tripId), tripId, name, created, loc));
    }

    /**
     * The single data byte equals the position, so a test can tell whose data a query returned.
     * Position 4 comes back as {4}. A waypointId of -1 makes a picture that belongs to no
     * waypoint.
     */
    private Picture media(int tripId, int waypointId, String name, long created, boolean video, int position) {
        Picture p = point(new Picture(), tripId, name, created, null);
        p.setWaypointId(waypointId);
        p.setVideo(video);
        p.setPosition(position);
        p.setData(new byte[] {(byte) position});
        return dao.getMediaDao().saveMediaItem(p, true);
    }

    private Track track(int tripId, String name, long created, LocationData loc) {
        return dao.getTrackDao().saveTrack(point(new Track(), tripId, name, created, loc));
    }

    private void note(int tripId, int waypointId, String text) {
        Note note = new Note();
        note.setTripId(tripId);
        note.setWaypointId(waypointId);
        note.setText(text);
        dao.getNoteDao().saveNote(note);
    }

    /**
     * The tracks flag picks the mapper for each row. Names are joined by spaces and trimmed, so an
     * empty cursor gives "". The cursor is always closed.
     */
    private static String names(Cursor c, boolean tracks) {
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext()) {
            sb.append(tracks ? ObjectMapper.mapTrack(c).getName() : ObjectMapper.mapPicture(c, true).getName()).append(' ');
        }
        c.close();
        return sb.toString().trim();
    }

    @Test
    public void tripsAreCountedAndEndingTheCurrentTripArchivesIt() {
        TripDao trips = dao.getTripDao();
        assertNull(trips.getCurrentTrip());
        Trip alps = trip("Alps");
        Trip coast = trip("Coast");
        // Both trips are still open, so none is archived. The later-saved "Coast" is the current
        // one.
        assertEquals(2, trips.getTripCount());
        assertEquals(0, trips.getArchivedTripCount());
        assertEquals(coast.getId(), trips.getCurrentTrip().getId());

        // Ending the current trip closes it, gives it an end date and counts it as archived. The
        // other open trip then becomes current.
        TripManager.getInstance().endTrip(trips.getCurrentTrip());
        Trip ended = trips.getTrip(coast.getId());
        assertFalse(ended.isOpen());
        assertNotNull(ended.getEndDate());
        assertEquals(1, trips.getArchivedTripCount());
        Trip current = trips.getCurrentTrip();
        assertEquals(alps.getId(), current.getId());
        assertEquals("Alps", current.getName());
        assertEquals(1000, current.getStartDate().getTime());
        assertNull(current.getEndDate());
        assertNull(trips.getTrip(999));
    }

    @Test
    public void waypointsComeInTimeOrderWithTheirLocationAndNotes() {
        int tripId = trip("W").getId();
        LocationData bern = at(46.95, 7.44, 540);
        bern.setCity("Bern");
        // The later waypoint is saved first, so the expected order can only come from the created
        // times and not from insertion.
        Waypoint second = waypoint(tripId, "second", 2000, bern);
        Waypoint first = waypoint(tripId, "first", 1000, null);
        // A waypoint of another trip, created earliest, must stay out of this trip's list and
        // count.
        waypoint(trip("Other").getId(), "elsewhere", 500, bern);

        Cursor c = dao.getWaypointDao().getWaypoints(tripId);
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext()) {
            sb.append(ObjectMapper.mapWaypoint(c).getName()).append(' ');
        }
        c.close();
        // The trailing space is there because this loop, unlike names, does not trim.
        assertEquals("first second ", sb.toString());
        assertEquals(2, dao.getWaypointDao().getWaypointCount(tripId));
        assertEquals(first.getId(), dao.getWaypointDao().getFirstWaypointForTrip(tripId).getId());
        assertNull(dao.getWaypointDao().getWaypoint(first.getId()).getLocation());
        // The earliest waypoint has no location, so the first one with location information is the
        // later "second".
        Waypoint located = dao.getWaypointDao().getFirstWaypointHavingLocationInformation(tripId);
        assertEquals(second.getId(), located.getId());
        assertEquals(46.95f, located.getLocation().getLatitude(), 1e-5);
        assertEquals("Bern", located.getLocation().getCity());

        // A waypoint id of 0 stores a note on the trip itself. Only that note may come back from
        // the query that leaves out waypoint notes.
        note(tripId, 0, "trip note");
        note(tripId, second.getId(), "waypoint note");
        c = dao.getNoteDao().getTripNotesWithoutWaypointNotes(tripId);
        assertTrue(c.moveToFirst());
        assertEquals("trip note", ObjectMapper.mapNote(c).getText());
        assertEquals(1, c.getCount());
        c.close();
        // The note DAO, looked up by trip and waypoint, and the waypoint DAO, looked up by
        // waypoint alone, must both find the same single note.
        for (Cursor notes : Arrays.asList(dao.getNoteDao().getWaypointNotes(tripId, second.getId()),
                dao.getWaypointDao().getWaypointNotes(second.getId()))) {
            assertTrue(notes.moveToFirst());
            assertEquals("waypoint note", ObjectMapper.mapNote(notes).getText());
            assertEquals(1, notes.getCount());
            notes.close();
        }
    }

    @Test
    public void mediaAreFoundByTripAndWaypointWithTheirData() {
        int tripId = trip("M").getId();
        int wp = waypoint(tripId, "wp", 1000, null).getId();
        // The created times are 1000, 3000 and 2000, so time order puts the video between the two
        // pictures (p1 v1 p2).
        Picture atWaypoint = media(tripId, wp, "p1", 1000, false, 1);
        Picture loose = media(tripId, -1, "p2", 3000, false, 4);
        Picture video = media(tripId, wp, "v1", 2000, true, 2);
        MediaDao media = dao.getMediaDao();

        // The picture queries leave the video out. The waypoint queries leave out p2, which has no
        // waypoint.
        assertEquals("p1 p2", names(media.getTripPictures(tripId), false));
        assertEquals("v1", names(media.getTripVideos(tripId), false));
        assertEquals("p1 v1 p2", names(media.getTripMediaItems(tripId), false));
        assertEquals("p1 v1", names(media.getMediaItems(tripId, wp), false));
        assertEquals("p1", names(media.getPictures(tripId, wp), false));
        assertEquals("v1", names(media.getVideos(tripId, wp), false));
        Cursor c = media.getAllPicturesWithData(tripId);
        // The last row of the trip's pictures is p2, whose data byte is its position, 4.
        assertTrue(c.moveToLast());
        assertArrayEquals(new byte[] {4}, ObjectMapper.mapPicture(c, true).getData());
        c.close();
        assertTrue(media.getMediaItem(video.getId(), false).isVideo());
        assertEquals(loose.getId(), media.getPicture(tripId, loose.getId()).getId());
        // The positions 1 and 4 are those of the two pictures. The video's position 2 does not
        // take part.
        assertEquals(Arrays.asList(1, 4), media.getFirstAndLastPicturePositions(tripId));
        assertEquals(loose.getId(), media.getPictureFromPosition(tripId, 4).getId());
        assertEquals(loose.getId(), media.getLastPhotoTakenForTrip(tripId).getId());
        assertEquals(2, media.getTotalNumberOfPictures(tripId));

        // Until a picture is marked as default, there is no default item and the count of default
        // pictures is 0.
        assertNull(media.getDefaultWaypointMediaItem(tripId, wp, false));
        assertEquals(0, media.getDefaultWaypointTotalNumberOfPictures(tripId));
        media.setDefaultForWaypoint(atWaypoint.getId(), tripId, true);
        Picture def = media.getDefaultWaypointMediaItem(tripId, wp, true);
        assertEquals(atWaypoint.getId(), def.getId());
        assertArrayEquals(new byte[] {1}, def.getData());
        assertEquals(1, media.getDefaultWaypointTotalNumberOfPictures(tripId));
        assertEquals("p1", names(media.getDefaultWaypointPicturesWithData(tripId), false));

        // A deleted item is no longer found. A trip with no pictures gives an empty list rather
        // than null.
        media.deleteMediaItem(video.getId());
        assertNull(media.getMediaItem(video.getId(), false));
        assertEquals(Arrays.asList(), media.getFirstAndLastPicturePositions(trip("Empty").getId()));
    }

    @Test
    public void completeRouteMergesTrackPointsWaypointsAndLooseMediaInTimeOrder() {
        int tripId = trip("R").getId();
        track(tripId, "t1", 1000, at(1, 1, 0));
        track(tripId, "t2", 4000, at(1, 2, 0));
        int wp = waypoint(tripId, "wp", 2000, null).getId();
        media(tripId, -1, "loose", 3000, false, 0);
        media(tripId, wp, "attached", 3500, false, 1);
        TrackDao tracks = dao.getTrackDao();

        assertEquals(2, tracks.getTrackCount(tripId));
        // The route merges t1 (1000), the waypoint (2000), the loose picture (3000) and t2 (4000)
        // by time. The picture attached to the waypoint at 3500 is left out.
        assertEquals("t1 wp loose t2", names(tracks.getCompleteRouteTrack(tripId), true));
        assertEquals("t1", tracks.getFirstTrack(tripId).getName());
        assertEquals("t2", tracks.getLastTrackRoutePoint(tripId).getName());
        // A trip without track points has no first track.
        assertNull(tracks.getFirstTrack(trip("None").getId()));
        // a point on top of another is shown only at the deepest level; half a degree from both
        // points it is 23 px from them at level 6 and 45 px at level 7
        assertEquals(21, tracks.computeLocationZoomLevel(at(1, 1, 0).toLocation(), tripId));
        assertEquals(7, tracks.computeLocationZoomLevel(at(1, 1.5, 0).toLocation(), tripId));
    }

    @Test
    public void statisticsAddUpTheRouteOfEachSegment() {
        int tripId = trip("S").getId();
        // With no points saved, the track count is 0 and the distance is null rather than 0.
        TripStatistics none = dao.getStatisticsDao().getTripStatistics(tripId);
        assertEquals(Integer.valueOf(0), none.getTrackCount());
        assertNull(none.getDistance());

        // 0.01 degree of longitude on the equator is 1113 m
        Object[][] points = {{0.0, 100, 0}, {0.01, 150, 0}, {0.02, 120, 0}, {0.5, 500, 1}};
        long time = 10000;
        for (Object[] p : points) {
            // The time grows by 60000 before each use, so the points are created at 70000, 130000,
            // 190000 and 250000 ms.
            Track t = point(new Track(), tripId, null, time += 60000, at(0, (Double) p[0], (Integer) p[1]));
            t.setSegmentId((Integer) p[2]);
            // The statistics are updated with each point in order before that point is saved.
            dao.getStatisticsDao().updateTrackStatistics(t);
            dao.getTrackDao().saveTrack(t);
        }
        TripStatistics stats = dao.getStatisticsDao().getTripStatistics(tripId);
        assertEquals(Integer.valueOf(4), stats.getTrackCount());
        assertEquals(Integer.valueOf(1), stats.getLastSegment());
        // 2226 m is two steps of 1113 m inside segment 0. The jump to 0.5 degree starts segment 1
        // and adds no distance.
        assertEquals(2226, stats.getDistance(), 5);
        assertEquals(2226, stats.getAutoRouteDistance(), 5);
        // Up is 100 to 150, which gives 50. Down is 150 to 120, which gives 30. The 500 m point in
        // the new segment adds no climb but still sets the maximum altitude.
        assertEquals(50, stats.getDistanceUp(), 0.01);
        assertEquals(30, stats.getDistanceDown(), 0.01);
        assertEquals(100f, stats.getMinAltitude(), 0);
        assertEquals(500f, stats.getMaxAltitude(), 0);
        // 120000 ms is 70000 to 190000, the span of segment 0.
        assertEquals(Long.valueOf(120000), stats.getAutoRouteTime());
    }

    @Test
    public void contactsAndMediaExportsRoundTrip() {
        Contact contact = new Contact();
        contact.setDisplayName("Ann");
        contact.setEmail("ann@example.org");
        contact.setCurrentTripId(5);
        int id = dao.getContactDao().saveContact(contact).getId();
        Contact stored = dao.getContactDao().getContact(id);
        assertEquals("ann@example.org", stored.getEmail());
        // A contact saved with current trip 5 reads back with trip ids [5] and counts as used for
        // that trip.
        assertEquals(Arrays.asList(5), stored.getTripIds());
        assertEquals(1, dao.getContactDao().getUsedContactsCount(5));
        dao.getContactDao().deleteUsedContactsForTrip(5);
        assertEquals(0, dao.getContactDao().getUsedContactsCount(5));

        MediaExport export = new MediaExport();
        export.setTripId(7);
        export.setPictureId(3);
        export.setExportedTo(ExportType.FLICKR);
        export.setExportAccount("me");
        export.setUploadType("PHOTO");
        export.setAdditionalInformation("remote-42");
        dao.getMediaExportDao().saveMediaExport(export);
        assertEquals("remote-42", dao.getMediaExportDao().getMediaExport(7, 3, ExportType.FLICKR, "me")
                .getAdditionalInformation());
        // Exports are looked up by trip, picture, export type and account, so the same picture
        // under another type is not found.
        assertNull(dao.getMediaExportDao().getMediaExport(7, 3, ExportType.PICASA, "me"));
        assertEquals(1, dao.getMediaExportDao().getMediaExportCount(7, ExportType.FLICKR, "me", true, "PHOTO"));
        // the trip has no TRIP record for this account yet, so there is nothing to update
        dao.getMediaExportDao().updateMediaExport(7, ExportType.FLICKR, "me", "TRIP", "set-1");
        assertNull(dao.getMediaExportDao().getMediaExportForTrip(7, ExportType.FLICKR, "me", "TRIP"));
    }

    @Test
    public void theDumpWritesEveryTable() throws Exception {
        trip("Dumped");
        // The folder is deleted first so that the only file in it afterwards is this dump.
        File folder = new File(TripJournalApplication.APPLICATION_FOLDER + "/dbdump");
        FileUtils.deleteQuietly(folder);
        dao.dumpDatabase();
        String dump = FileUtils.readFileToString(folder.listFiles()[0]);
        // Splitting on the marker gives one more piece than there are markers, so 8 tables were
        // dumped.
        assertEquals(8, dump.split("Dumping table ").length - 1);
        assertFalse(dump.contains("Dumping cursor null"));
        assertTrue(dump.contains("Name=Dumped"));
        assertEquals("tripjournal.android", dao.getApplicationSettingsDao().getApplicationSettings().getAppName());
    }

    @Test
    public void fixDbUpgradesARestoredOlderDatabase() {
        // The Note table is rebuilt without its Image column and the version is set back to 53,
        // like a restored older database.
        SQLiteDatabase db = ContentProviderBase.getDBManager().getWritableDatabase();
        db.execSQL("DROP TABLE Note");
        db.execSQL("CREATE TABLE Note (_id INTEGER PRIMARY KEY AUTOINCREMENT, TripId INTEGER, WaypointId INTEGER,"
                + " Text TEXT, Created INTEGER)");
        db.setVersion(53);

        ContentProviderBase.fixDb();
        assertEquals(54, db.getVersion());
        int tripId = trip("Fixed").getId();
        note(tripId, 0, "after");
        Cursor c = dao.getNoteDao().getTripNotesWithoutWaypointNotes(tripId);
        assertTrue(c.moveToFirst());
        // A note saved after fixDb reads back with a null image. This means the Image column
        // exists again.
        assertNull(ObjectMapper.mapNote(c).getImage());
        c.close();
    }

    @Test
    public void aVersion42DatabaseIsUpgradedWhenOpened() {
        // Reshapes the schema back to the one the steps below version 50 leave. The view is
        // dropped before the columns go and is recreated at the end over the reshaped TrackRoute.
        SQLiteDatabase db = ContentProviderBase.getDBManager().getWritableDatabase();
        // the schema that the steps below 50 leave
        for (String sql : new String[] {"DROP VIEW TrackRoute_VIEW", "DROP TABLE Contact",
                "ALTER TABLE Media DROP COLUMN TrackType", "ALTER TABLE Waypoint DROP COLUMN TrackType",
                "ALTER TABLE TrackRoute DROP COLUMN TrackType", "ALTER TABLE Trip DROP COLUMN ImportStatus",
                "ALTER TABLE Note DROP COLUMN Image", "DROP INDEX TrackRouteTripIdIndex",
                "DROP INDEX TempTrackRouteTripIdIndex", "DROP INDEX WaypointTripIdIndex", "DROP INDEX MediaTripIdIndex",
                "CREATE INDEX AccuracyIndex ON TrackRoute (Accuracy)", "CREATE INDEX ZoomLevelIndex ON TrackRoute (ZoomLevel)",
                "CREATE VIEW TrackRoute_VIEW AS SELECT * FROM TrackRoute"}) {
            db.execSQL(sql);
        }
        db.setVersion(42);

        // The new helper opens the version 42 database. Everything after this relies on that open
        // upgrading it, up to version 54.
        ExportDatabase.reset();
        int tripId = trip("Upgraded").getId();
        track(tripId, "t1", 1000, at(1, 1, 0));
        waypoint(tripId, "wp", 2000, null);
        // The merged route works again after the upgrade, so the view and the TrackType columns
        // are back in use.
        assertEquals("t1 wp", names(dao.getTrackDao().getCompleteRouteTrack(tripId), true));
        Contact contact = new Contact();
        contact.setEmail("bo@example.org");
        contact.setCurrentTripId(tripId);
        dao.getContactDao().saveContact(contact);
        assertEquals(1, dao.getContactDao().getUsedContactsCount(tripId));
        assertEquals(54, ContentProviderBase.getDBManager().getWritableDatabase().getVersion());
    }
}
