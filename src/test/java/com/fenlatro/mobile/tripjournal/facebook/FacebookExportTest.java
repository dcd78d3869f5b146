/*
 * Tests Facebook export end to end against the services the fixture starts. Before each test, a
 * fresh fixture with a unique trip name is built and signed in through
 * FacebookAuthenticationManager, waiting for the SessionEvents listener to report success. Each
 * test then runs album, video and trip-XML exports through ExportFixture.export. It checks the
 * returned screen message and what the Graph API and FacebookExportServer.TRIPS hold afterwards.
 */
package com.fenlatro.mobile.tripjournal.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.ContentValues;
import android.location.Location;

import com.facebook.android.Facebook;
import com.facebook.android.SessionEvents;
import com.fenlatro.mobile.tripjournal.exporter.Account;
import com.fenlatro.mobile.tripjournal.exporter.AccountStorage;
import com.fenlatro.mobile.tripjournal.exporter.ExportFixture;
import com.fenlatro.mobile.tripjournal.exporter.ExportType;
import com.fenlatro.mobile.tripjournal.facebook.exportxml.FacebookExportContext;
import com.fenlatro.mobile.tripjournal.model.LocationData;
import com.fenlatro.mobile.tripjournal.model.MediaExport;
import com.fenlatro.mobile.tripjournal.model.Track;
import com.fenlatro.mobile.tripjournal.model.Waypoint;
import com.fenlatro.mobile.tripjournal.persistence.sql.ContentProviderBase;
import com.fenlatro.mobile.tripjournal.settings.mapper.PhotoExportSettingsMapper;
import com.fenlatro.mobile.tripjournal.videoexporter.facebook.FacebookVideoExporter;
import com.fenlatro.mobile.tripjournallite.R;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.FacebookExportServer;

/**
 * Sign-in, photo, video and trip XML export to Facebook.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookExportTest {

    private ExportFixture fx;
    /**
     * Null until the auth listener fires; then "yes" on success or the error text on failure.
     */
    private final String[] signedIn = new String[1];

    @Before
    public void signIn() throws Exception {
        // The nanoTime suffix makes the trip name unique, so lookups by album name find only this
        // run's album.
        fx = new ExportFixture("Coast " + System.nanoTime());
        SessionEvents.addAuthListener(new SessionEvents.AuthListener() {
            @Override
            public void onAuthSucceed() {
                signedIn[0] = "yes";
            }

            @Override
            public void onAuthFail(String error) {
                signedIn[0] = error;
            }
        });
        FacebookAuthenticationManager manager = new FacebookAuthenticationManager();
        manager.login(fx.activity, true);
        ExportFixture.waitFor(() -> signedIn[0] != null);
        assertEquals("yes", signedIn[0]);
        assertTrue(manager.isLoggedIn(fx.activity));
    }

    /**
     * xml decides whether the trip XML is sent as well: only the exports made with true are
     * expected in TRIPS, as the later XML export is read at index sent + 1.
     */
    private FacebookExportContext context(boolean xml) {
        FacebookExportContext context = new FacebookExportContext();
        context.setPublic(true);
        context.setExportXml(xml);
        context.setNrPics(2);
        return context;
    }

    /**
     * Fetches a Graph path through the Facebook SDK class and returns the response's data array.
     */
    private JSONArray graph(String path) throws Exception {
        return new JSONObject(new Facebook().request(fx.activity, path)).getJSONArray("data");
    }

    @Test
    public void photosGoOnceIntoTheTripAlbumAndTheTripXmlReachesTheServer() throws Exception {
        Account account = new AccountStorage(fx.activity).getAccount(ExportType.FACEBOOK);
        assertNotNull(account.getUserId());
        // TRIPS is counted first so that only entries added by this test are checked.
        int sent = FacebookExportServer.TRIPS.size();
        String done = fx.export(new FacebookAlbumExporter(new PhotoExportSettingsMapper(fx.activity)), fx.trip.getId(),
                context(true), false);
        assertEquals(fx.text(R.string.Picasa_export_done_success), done);
        JSONArray albums = graph("me/albums");
        // The newest album is last in the list and must carry the trip's name.
        assertEquals(fx.trip.getName(), albums.getJSONObject(albums.length() - 1).getString("name"));
        String albumId = albums.getJSONObject(albums.length() - 1).getString("id");
        JSONArray photos = graph(albumId + "/photos");
        assertEquals(2, photos.length());
        // Photos come back in position order; photo1 is named by its comment, and photo2 by its
        // name because its comment is null.
        assertEquals("Blue water", photos.getJSONObject(0).getString("name"));
        assertEquals("Peak", photos.getJSONObject(1).getString("name"));
        MediaExport record = fx.dao.getMediaExportDao().getMediaExport(fx.trip.getId(), fx.photo2.getId(),
                ExportType.FACEBOOK, account.getUserName());
        assertEquals("Peak", record.getItemName());
        // The export record's additional information is split on #, and its third field must equal
        // the photo's source URL.
        assertEquals(photos.getJSONObject(1).getString("source"), record.getAdditionalInformation().split("#")[2]);

        assertEquals(sent + 1, FacebookExportServer.TRIPS.size());
        String xml = FacebookExportServer.TRIPS.get(sent).xml;
        assertTrue(xml.contains("<name>" + fx.trip.getName() + "</name>"));
        assertTrue(xml.contains("<name>Start</name>") && xml.contains("<name>Summit</name>"));
        assertTrue(xml.contains("<large-src>" + photos.getJSONObject(0).getString("source") + "</large-src>"));
        // Takes the text from the first coordinates tag up to its closing tag.
        String route = xml.substring(xml.indexOf("<coordinates>"), xml.indexOf("</coordinates>"));
        // Track t1: longitude then latitude (set as 7.01 and 46.01), altitude 500 with two
        // decimals, created 1001000.
        assertTrue(route.contains("7.010000,46.009998,500.00,1001000"));
        // Tags are stripped and the text split on whitespace; the set being as large as the list
        // means no point is written twice.
        List<String> points = Arrays.asList(route.replaceAll("<[^>]*>", "").trim().split("\\s+"));
        assertEquals(new HashSet<String>(points).size(), points.size());

        // A second export without XML must add neither photos nor an album, as both photos were
        // exported before.
        fx.export(new FacebookAlbumExporter(new PhotoExportSettingsMapper(fx.activity)), fx.trip.getId(), context(false),
                false);
        assertEquals(2, graph(albumId + "/photos").length());
        assertEquals(albums.length(), graph("me/albums").length());

        // With the context set public, the newest video must show the media name as title and
        // EVERYONE as privacy; its record keeps the player URL and the id joined by |.
        assertEquals(fx.text(R.string.Picasa_export_done_success),
                fx.export(new FacebookVideoExporter(), fx.video.getId(), context(false), true));
        JSONArray videos = graph("me/videos");
        JSONObject video = videos.getJSONObject(videos.length() - 1);
        assertEquals("Climb", video.getString("title"));
        assertEquals("EVERYONE", video.getString("privacy"));
        assertEquals("http://www.facebook.com/v/" + video.getString("id") + "|" + video.getString("id"),
                fx.dao.getMediaExportDao().getMediaExport(fx.trip.getId(), fx.video.getId(), ExportType.FACEBOOK,
                        account.getUserName()).getAdditionalInformation());

        // a "/" in the trip name, an "&" in a place name, a photo record without a large URL and
        // a route whose last point has no location: the trip XML still goes, well-formed
        fx.trip.setName(fx.trip.getName() + "/Cliffs");
        fx.dao.getTripDao().saveTrip(fx.trip);
        // Start is the trip's first waypoint; its country gets the & that the XML must escape to
        // &amp;.
        Waypoint start = fx.dao.getWaypointDao().getFirstWaypointForTrip(fx.trip.getId());
        start.getLocation().setCountry("Bosnia & Herzegovina");
        start.getLocation().setCity("Mostar");
        fx.dao.getWaypointDao().saveWaypoint(start);
        ContentValues info = new ContentValues();
        // Written straight through the content provider. "link#small#".split("#") gives only two
        // fields, because Java drops trailing empty strings.
        info.put("AdditionalInformation", "link#small#");
        fx.activity.getContentResolver().update(ContentUris.withAppendedId(
                ContentProviderBase.MediaExportMetadata.CONTENT_URI, record.getId()), info, null, null);
        Location near = new Location("gps");
        near.setLatitude(46.09);
        near.setLongitude(7.09);
        near.setAltitude(500);
        // Two tracks at 46.09, 7.09, created 1999000 and 2999000; only the first (i == 0) gets
        // true as setLocation's second argument, and its point must appear in the XML.
        for (int i = 0; i < 2; i++) {
            Track track = new Track();
            track.setTripId(fx.trip.getId());
            track.setCreated(new Date(1999000 + i * 1000000));
            track.setLocation(new LocationData(near), i == 0);
            fx.dao.getTrackDao().saveTrack(track);
        }
        // The export must still end with the same success message as the first one.
        assertEquals(done, fx.export(new FacebookAlbumExporter(new PhotoExportSettingsMapper(fx.activity)),
                fx.trip.getId(), context(true), false));
        xml = FacebookExportServer.TRIPS.get(sent + 1).xml;
        assertTrue(xml.contains("<name>" + fx.trip.getName() + "</name>"));
        assertTrue(xml.contains("<country-city>Bosnia &amp; Herzegovina, Mostar</country-city>"));
        assertTrue(xml.contains("7.090000,46.090000,500.00,1999000"));
    }

    @Test
    public void cancelStopsTheExportAfterThePhotoUnderWay() throws Exception {
        // A second thread polls the album until a photo shows and then interrupts the exporter,
        // while export runs on the test thread; exactly one photo may then be in the album.
        final FacebookAlbumExporter exporter = new FacebookAlbumExporter(new PhotoExportSettingsMapper(fx.activity));
        new Thread() {
            @Override
            public void run() {
                try {
                    while (photosInTripAlbum() == 0) {
                        Thread.sleep(5);
                    }
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                exporter.forceInterruption();
            }
        }.start();
        assertEquals(fx.text(R.string.Export_process_canceled), fx.export(exporter, fx.trip.getId(), context(true), false));
        assertEquals(1, photosInTripAlbum());
    }

    /**
     * Returns the photo count of the first album named after this trip, or 0 while no such album
     * exists, which keeps the poller waiting until the album is created.
     */
    private int photosInTripAlbum() throws Exception {
        JSONArray albums = graph("me/albums");
        for (int i = 0; i < albums.length(); i++) {
            if (fx.trip.getName().equals(albums.getJSONObject(i).getString("name"))) {
                return graph(albums.getJSONObject(i).getString("id") + "/photos").length();
            }
        }
        return 0;
    }

    @Test
    public void aSessionFacebookRefusesEndsInTheErrorMessage() throws Exception {
        // Replaces the stored Facebook account with one whose only non-null value is "stale"; both
        // the album and the video exporter must then end in the invalid-session message.
        new AccountStorage(fx.activity).save(new Account(null, null, null, "stale", null, null, null),
                ExportType.FACEBOOK);
        assertEquals(fx.text(R.string.Invalid_session_key_Facebook), fx.export(
                new FacebookAlbumExporter(new PhotoExportSettingsMapper(fx.activity)), fx.trip.getId(), context(false),
                false));
        assertEquals(fx.text(R.string.Invalid_session_key_Facebook),
                fx.export(new FacebookVideoExporter(), fx.video.getId(), context(false), true));
    }
}
