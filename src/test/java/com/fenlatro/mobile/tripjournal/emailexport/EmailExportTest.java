/*
 * Drives the three e-mail export popups under Robolectric and checks what comes out: either the
 * mail held in TripJournalServer.MAILS or the intent handed to the phone's mail app, along with
 * the zip archives inside them. setUp must reset the database and register the providers and
 * services before any DAO call. It then saves one trip with three waypoints, three media items,
 * two notes, three track points and two contacts, only one of them tied to the trip. export() and
 * waitFor() keep the main looper running while the export works in the background. unzip() turns
 * each archive into an ordered map from entry name to bytes for the assertions.
 */
package com.fenlatro.mobile.tripjournal.emailexport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.fenlatro.mobile.tripjournal.TripJournalApplication;
import com.fenlatro.mobile.tripjournal.emailexport.contacts.ContactType;
import com.fenlatro.mobile.tripjournal.emailexport.export.MailExportPopupActivity;
import com.fenlatro.mobile.tripjournal.emailexport.gpx.GpxExportProgressActivity;
import com.fenlatro.mobile.tripjournal.emailexport.kmzexport.KmzExportPopupActivity;
import com.fenlatro.mobile.tripjournal.emailexport.kmzexport.kmz.KmzExporter;
import com.fenlatro.mobile.tripjournal.model.Contact;
import com.fenlatro.mobile.tripjournal.model.LocationData;
import com.fenlatro.mobile.tripjournal.model.Picture;
import com.fenlatro.mobile.tripjournal.model.Track;
import com.fenlatro.mobile.tripjournal.model.Trip;
import com.fenlatro.mobile.tripjournal.model.Waypoint;
import com.fenlatro.mobile.tripjournal.persistence.DaoFactory;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.persistence.sql.ContentProviderBase;
import com.fenlatro.mobile.tripjournal.persistence.sql.ExportDatabase;
import com.fenlatro.mobile.tripjournal.services.MediaServiceClient;
import com.fenlatro.mobile.tripjournal.settings.mapper.ExportTypeSettingsMapper;
import com.fenlatro.mobile.tripjournallite.R;

import host.Host;
import host.TripJournalServer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The e-mail exports (KMZ, GPX, trip archive) from their popups, as EmailExportActivity starts
 * them, over a trip put in through the app's providers: a gallery photo known to the MediaStore
 * stand-in, a photo stored in the database, a video, notes and track points.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EmailExportTest {

    /**
     * Taken in setUp after the providers are registered. The helpers use it for every save except
     * notes and gallery files, which go through the content resolver.
     */
    private DaoFactory dao;
    /**
     * Replaced by the object saveTrip returns, so getId() gives the stored id that point() and the
     * intents use.
     */
    private Trip trip;
    /**
     * Bern's gallery photo. Its id is the PHOTO_ID of most of the exports below.
     */
    private Picture galleryPhoto;
    /**
     * Kept so the phone-client KMZ test can delete it and check that no Videos folder is written.
     */
    private Picture video;

    @Before
    public void setUp() throws Exception {
        ExportDatabase.reset();
        Host.registerProviders();
        Host.startWebServices();
        Host.bindMediaService();
        // idle() runs the callbacks posted to the main looper while binding, so they are delivered
        // before the trip is saved.
        MediaServiceClient.getService(RuntimeEnvironment.getApplication());
        idle();
        // MAILS is static and outlives a test. Clearing it lets each test read its own mail at
        // index 0 and check that the list is empty.
        TripJournalServer.MAILS.clear();
        dao = PersistenceClient.getDaoFactory();

        trip = new Trip();
        trip.setName("Alps");
        trip.setStartDate(new Date(1000000));
        trip = dao.getTripDao().saveTrip(trip);
        int tripId = trip.getId();
        // Bern and Thun carry locations. Hut has none and gets the earliest time, 1200000, ahead
        // of Bern's 2000000 and Thun's 3000000; the GPX test expects Hut to be left out.
        Waypoint bern = dao.getWaypointDao().saveWaypoint(point(new Waypoint(tripId), "Bern", 2000000, at(46.95, 7.44)));
        dao.getWaypointDao().saveWaypoint(point(new Waypoint(tripId), "Thun", 3000000, at(46.75, 7.62)));
        dao.getWaypointDao().saveWaypoint(point(new Waypoint(tripId), "Hut", 1200000, null));
        // A photo on Bern with no bytes of its own. Its full-size id points at the gallery file,
        // so saveMediaItem gets false.
        galleryPhoto = media(bern.getId(), "Bear pit", false, galleryFile("bear.jpg", MediaStore.Images.Media.EXTERNAL_CONTENT_URI), null);
        // A trip photo on no waypoint (-1) and with no gallery file (0). It carries its own JPEG
        // bytes, so saveMediaItem gets true.
        media(-1, "Lake view", false, 0, jpeg());
        // The video is a gallery entry under the video content URI, though its file holds JPEG
        // bytes.
        video = media(-1, "Boat", true, galleryFile("boat.mp4", MediaStore.Video.Media.EXTERNAL_CONTENT_URI), null);
        // One note goes on Bern and one is saved with waypoint id 0. The KML and trip XML checks
        // look for the second one's text.
        note(tripId, bern.getId(), "Cold");
        note(tripId, 0, "Lovely day");
        // Three track points, created at 1500000, 1501000 and 1502000, at latitudes 46.90, 46.91
        // and 46.92. i / 100.0 divides as a double, where i / 100 would give 0 each time.
        for (int i = 0; i < 3; i++) {
            dao.getTrackDao().saveTrack(point(new Track(), "t" + i, 1500000 + i * 1000, at(46.9 + i / 100.0, 7.5)));
        }
        // Only anna is tied to this trip. bob's id tripId + 1 keeps him out, so the server's "to"
        // field lists anna alone.
        recipient("anna@example.org", tripId);
        recipient("bob@example.org", tripId + 1);
    }

    /**
     * Fills the fields every saved item shares and returns the item unsaved. It reads the trip
     * field, so trip must be saved first. It takes Waypoint and Picture because both are Track
     * subtypes.
     */
    private <T extends Track> T point(T p, String name, long created, LocationData location) {
        p.setTripId(trip.getId());
        p.setName(name);
        p.setCreated(new Date(created));
        p.setLocation(location, true);
        return p;
    }

    /**
     * Builds a fix with altitude 500. The exports write it back as "7.44,46.95" in KML, longitude
     * first, and as lat="46.95" lon="7.44" in GPX.
     */
    private static LocationData at(double lat, double lon) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAltitude(500);
        return new LocationData(l);
    }

    /**
     * All media share created time 2500000, size 640x480 and no location. The second saveMediaItem
     * argument is true only when bytes are given, as for the lake view photo.
     */
    private Picture media(int waypointId, String name, boolean video, int fullSizeId, byte[] data) {
        Picture p = point(new Picture(), name, 2500000, null);
        p.setWaypointId(waypointId);
        p.setVideo(video);
        p.setFullSizeId(fullSizeId);
        p.setWidth(640);
        p.setHeight(480);
        p.setData(data);
        return dao.getMediaDao().saveMediaItem(p, data != null);
    }

    private static byte[] jpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Encodes a blank 640x480 bitmap as JPEG at quality 90. Real bytes come out under the
        // class's native graphics mode.
        Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** A file on the phone, known to the MediaStore stand-in; returns its media id. */
    private static int galleryFile(String name, Uri kind) throws IOException {
        // The file goes under the app's external files dir so the DATA column below points at a
        // path that exists.
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(jpeg());
        out.close();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        // insert returns a content URI ending in the new row id. parseId reads it, and it is
        // narrowed to the int that setFullSizeId takes.
        return (int) ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver().insert(kind, values));
    }

    private static void note(int tripId, int waypointId, String text) {
        ContentValues v = new ContentValues();
        v.put("TripId", tripId);
        v.put("WaypointId", waypointId);
        v.put("Text", text);
        v.put("Created", 2600000L);
        // Notes go in through the note provider's URI, with id 0 appended and raw column names.
        // Created is fixed at 2600000.
        RuntimeEnvironment.getApplication().getContentResolver().insert(
                ContentUris.withAppendedId(ContentProviderBase.NoteMetadata.CONTENT_URI, 0), v);
    }

    private Contact recipient(String email, Integer... tripIds) {
        Contact c = new Contact();
        c.setEmail(email);
        c.setFirstName(email.substring(0, email.indexOf('@')));
        c.setDisplayName(c.getFirstName());
        c.setType(ContactType.MANUAL);
        c.setTripIds(new ArrayList<Integer>(Arrays.asList(tripIds)));
        return dao.getContactDao().saveContact(c);
    }

    private static void idle() {
        // Runs the tasks Robolectric holds queued on the main looper until it is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Polls done every 50 ms for up to 60 s, running the main looper between polls so results
        // posted from other threads reach the views. The check comes first, so a condition already
        // true costs no sleep; the last idle runs work posted after it turned true.
        for (long end = System.currentTimeMillis() + 60000; !done.call(); Thread.sleep(50)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
        }
        idle();
    }

    /**
     * Starts a popup as EmailExportActivity does and waits until it shows its final message; when
     * leaveAndReturn, the user leaves the popup at once and comes back to it.
     */
    private <A extends Activity> A export(Class<A> popup, int photoId, boolean leaveAndReturn) throws Exception {
        // The message holds '&' so the KMZ test can compare the body after HTML unescaping.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), popup)
                .putExtra("TRIP_ID", trip.getId()).putExtra("PHOTO_ID", photoId).putExtra("message", "See you & me");
        ActivityController<A> controller;
        // the mail server takes the mail only once this is done, so the export is still running
        synchronized (TripJournalServer.MAILS) {
            // setup() takes the popup through create, start and resume, which sets the export
            // going.
            controller = Robolectric.buildActivity(popup, intent).setup();
            if (leaveAndReturn) {
                // Leaving and returning happens while the lock is still held, so the popup passes
                // through stop and restart before the export can finish.
                controller.pause().stop().restart().resume();
            }
        }
        final A activity = controller.get();
        // The OK button turning visible signals that the final message is in place.
        waitFor(() -> activity.findViewById(R.id.kmz_export_ok_button).getVisibility() == View.VISIBLE);
        return activity;
    }

    private static String doneMessage(Activity popup) {
        return ((TextView) popup.findViewById(R.id.kmz_export_done_message)).getText().toString();
    }

    private static Map<String, byte[]> unzip(byte[] zip) throws IOException {
        // A LinkedHashMap keeps the zip's entry order, which lets the KMZ test check which entry
        // comes first.
        Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
        for (ZipEntry e; (e = in.getNextEntry()) != null;) {
            // IOUtils.toByteArray reads only to the end of the current entry; getNextEntry then
            // moves on to the next.
            entries.put(e.getName(), IOUtils.toByteArray(in));
        }
        return entries;
    }

    private static void usePhoneMailClient() {
        // commit() writes the preference at once, so a popup started right after reads the phone
        // client setting.
        RuntimeEnvironment.getApplication().getSharedPreferences(ExportTypeSettingsMapper.EXPORT_TYPE_PREFERENCE, 0).edit()
                .putString(ExportTypeSettingsMapper.EXPORT_SERVER_TYPE_PREFERENCE, "Phone's email client").commit();
    }

    /** Waits for the mail the export hands to the phone's mail app and returns it. */
    private static Intent phoneMail() throws Exception {
        // A one-slot array lets the lambda store the intent it finds.
        final Intent[] sent = new Intent[1];
        // getNextStartedActivity takes the intent off the recorded list and returns null while
        // none has been started, so the loop waits for the hand-off.
        waitFor(() -> (sent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals("anna@example.org", sent[0].getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Export for trip: \"Alps\"", sent[0].getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue((sent[0].getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        return sent[0];
    }

    @Test
    public void kmzExportMailsTheKmzAndDefaultPhotoToTheRecipients() throws Exception {
        // left while it runs and returned to, the popup still shows how the export ends
        Activity popup = export(KmzExportPopupActivity.class, galleryPhoto.getId(), true);
        assertEquals(popup.getString(R.string.KmzExportDone_success), doneMessage(popup));

        TripJournalServer.Mail mail = TripJournalServer.MAILS.get(0);
        assertEquals("sendTripMail", mail.method);
        // Each address in "to" ends with a comma. bob, who is tied to another trip, is absent.
        assertEquals("anna@example.org,", mail.fields.get("to"));
        assertEquals("Export for trip: \"Alps\"", mail.fields.get("subject"));
        // the HTML body as the recipient reads it
        assertTrue(mail.fields.get("body"), StringEscapeUtils.unescapeHtml(mail.fields.get("body")).contains("<p>See you & me</p>"));
        // Comparing the whole list checks both the attachment order and that nothing else is
        // attached.
        assertEquals(Arrays.asList("defaultPhoto.jpg", "TripJournal.kmz"), new ArrayList<String>(mail.attachments.keySet()));
        Map<String, byte[]> kmz = unzip(mail.attachments.get("TripJournal.kmz"));
        // The KML is the archive's first entry, as the ordered map shows.
        assertEquals("TripJournal.kml", kmz.keySet().iterator().next());
        // the gallery photo of the second waypoint, the default image for the others, the stored trip photo
        assertTrue(kmz.keySet().toString(), kmz.keySet().containsAll(Arrays.asList("defaultWaypoint.jpg", "pic1-1.jpg", "pic2-1.jpg", "pic3-1.jpg", "img1.jpg")));
        String kml = new String(kmz.get("TripJournal.kml"), "UTF-8");
        for (String name : new String[] {"Bern", "Thun", "Hut", "Bear pit", "Lake view", "Boat", "Lovely day", "Tracking on"}) {
            assertTrue(name, kml.contains(name));
        }
        assertTrue(kml.contains("7.44,46.95"));
        assertFalse(kml.contains("{{__"));
    }

    @Test
    public void kmzExportWithThePhoneClientHandsTheFilesToTheMailApp() throws Exception {
        usePhoneMailClient();
        // a trip without a video
        dao.getMediaDao().deleteMediaItem(video.getId());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), KmzExportPopupActivity.class)
                .putExtra("TRIP_ID", trip.getId()).putExtra("PHOTO_ID", galleryPhoto.getId());
        // No lock is needed here, since the mail goes to the phone's mail app and not to the
        // server.
        Robolectric.buildActivity(KmzExportPopupActivity.class, intent).setup();
        Intent mail = phoneMail();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The KMZ is the second streamed file; its Uri path is read below as a plain file.
        assertEquals("TripJournal.kmz", files.get(1).getLastPathSegment());
        String kml = new String(unzip(IOUtils.toByteArray(new FileInputStream(files.get(1).getPath()))).get("TripJournal.kml"), "UTF-8");
        assertTrue(kml.contains("<name>Photos</name>") && kml.contains("<name>Notes</name>"));
        assertFalse(kml, kml.contains("{{__") || kml.contains("<name>Videos</name>"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("TripJournal.kmz"));
        // Nothing reached the server once the phone client was chosen.
        assertTrue(TripJournalServer.MAILS.isEmpty());
    }

    @Test
    public void gpxExportMailsTheLocatedWaypointsAndTrackPoints() throws Exception {
        Activity popup = export(GpxExportProgressActivity.class, galleryPhoto.getId(), false);
        assertEquals(popup.getString(R.string.GpxExport_success), doneMessage(popup));

        TripJournalServer.Mail mail = TripJournalServer.MAILS.get(0);
        assertEquals("sendGpxMail", mail.method);
        assertEquals("anna@example.org,", mail.fields.get("to"));
        // Here the zip comes before the default photo, the reverse of the KMZ mail.
        assertEquals(Arrays.asList("TripJournal.zip", "defaultPhoto.jpg"), new ArrayList<String>(mail.attachments.keySet()));
        String gpx = new String(unzip(mail.attachments.get("TripJournal.zip")).get("TripJournal.gpx"), "UTF-8");
        assertTrue(gpx.contains("<name>Bern</name>") && gpx.contains("<name>Thun</name>"));
        // Hut has no location, so it is left out.
        assertFalse(gpx.contains("Hut"));
        // the route: the three track points and the two located waypoints
        assertEquals(5, gpx.split("<trkpt ").length - 1);
        assertTrue(gpx.contains("lat=\"46.95\" lon=\"7.44\""));
    }

    @Test
    public void cancellingTheGpxExportShowsItCanceled() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GpxExportProgressActivity.class)
                .putExtra("TRIP_ID", trip.getId()).putExtra("PHOTO_ID", 0);
        final Activity popup = Robolectric.buildActivity(GpxExportProgressActivity.class, intent).setup().get();
        // Cancel is clicked straight after setup, with no idle in between.
        popup.findViewById(R.id.kmz_export_cancel_button).performClick();
        waitFor(() -> popup.findViewById(R.id.kmz_export_ok_button).getVisibility() == View.VISIBLE);
        assertEquals(popup.getString(R.string.EmailProgress_canceled), doneMessage(popup));
    }

    @Test
    public void tripArchiveHoldsThePhotosAndTheTripXml() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MailExportPopupActivity.class)
                .putExtra("TRIP_ID", trip.getId()).putExtra("PHOTO_ID", 0);
        // No phone-client preference is set, yet phoneMail still finds the mail app intent, so the
        // trip archive goes that way.
        Robolectric.buildActivity(MailExportPopupActivity.class, intent).setup();
        Intent mail = phoneMail();
        // ACTION_SEND with a single stream means the archive is the only attachment.
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        Uri archive = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("TripJournal.tjz", archive.getLastPathSegment());
        Map<String, byte[]> tjz = unzip(IOUtils.toByteArray(new FileInputStream(archive.getPath())));
        assertTrue(tjz.keySet().toString(), tjz.keySet().containsAll(Arrays.asList("pic2-1.jpg", "img1.jpg", "TripJournal.xml")));
        String xml = new String(tjz.get("TripJournal.xml"), "UTF-8");
        assertTrue(xml.contains("<name>Alps</name>") && xml.contains("<name>Bern</name>") && xml.contains("Lovely day"));
        // The XML refers to the photo by its name inside the archive.
        assertTrue(xml, xml.contains("file://pic2-1.jpg"));
        // Parsing throws on malformed XML, which fails the test.
        DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(tjz.get("TripJournal.xml")));
    }

    @Test
    public void anExportTheServerRefusesShowsTheErrorAndLeavesAClosedArchive() throws Exception {
        // With no recipients left for the trip, the server refuses the mail.
        dao.getContactDao().deleteUsedContactsForTrip(trip.getId());
        Activity popup = export(KmzExportPopupActivity.class, galleryPhoto.getId(), false);
        assertEquals(popup.getString(R.string.import_trip_archive_not_created), doneMessage(popup));
        assertTrue(TripJournalServer.MAILS.isEmpty());
        // ZipFile needs the central directory that is written when an archive is closed. Opening
        // the file and finding pic2-1.jpg shows the archive was finished despite the failed send.
        ZipFile kmz = new ZipFile(TripJournalApplication.APPLICATION_FOLDER + "/kmzexport/TripJournal.kmz");
        assertNotNull(kmz.getEntry("pic2-1.jpg"));
        kmz.close();
    }

    @Test
    public void anArchiveThatCannotBeCreatedIsReportedWithoutACrash() throws Exception {
        File folder = new File(TripJournalApplication.APPLICATION_FOLDER, "kmzexport");
        // The folder is removed so a plain file can take its path.
        FileUtils.deleteDirectory(folder);
        // a file where the export folder belongs
        assertTrue(folder.createNewFile());
        final List<Object> events = new ArrayList<Object>();
        KmzExporter exporter = new KmzExporter();
        // Each update the exporter sends is recorded in order for the check at the end.
        exporter.addObserver((observable, info) -> events.add(info));
        try {
            // Runs on the test thread with an empty message and returns here instead of throwing.
            exporter.export(RuntimeEnvironment.getApplication(), trip.getId(), "", galleryPhoto.getId());
        } finally {
            // Deleting the file in finally frees the path for later tests, even if export throws.
            folder.delete();
        }
        // The last event sent carries the error.
        ExportListenerInfo error = (ExportListenerInfo) events.get(events.size() - 1);
        assertEquals(ExportListenerInfo.TYPE_EXCEPTION, error.getType());
        assertEquals(R.string.import_trip_archive_not_created, error.getStringResourceId());
    }
}
