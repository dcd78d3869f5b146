/*
 * Exercises Picasa photo and video export end to end against GoogleServices. setUp builds an
 * ExportFixture with a uniquely named trip, signs in with GoogleClientLogin and saves the token as
 * the PICASA account, so every test starts logged in. Each test runs an exporter through
 * fx.export, then checks the user-facing message, the album entries in the static
 * GoogleServices.ALBUMS map and the MediaExport rows in the DAO. album() and countAlbums() both
 * read that shared map under USER, which is why trip names must not collide between runs.
 */
package com.fenlatro.mobile.tripjournal.picasa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenlatro.mobile.tripjournal.exporter.Account;
import com.fenlatro.mobile.tripjournal.exporter.AccountStorage;
import com.fenlatro.mobile.tripjournal.exporter.ExportFixture;
import com.fenlatro.mobile.tripjournal.exporter.ExportType;
import com.fenlatro.mobile.tripjournal.model.MediaExport;
import com.fenlatro.mobile.tripjournal.picasa.client.GoogleClientLogin;
import com.fenlatro.mobile.tripjournal.settings.mapper.PhotoExportSettingsMapper;
import com.fenlatro.mobile.tripjournal.videoexporter.picasa.PicasaVideoExporter;
import com.fenlatro.mobile.tripjournallite.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import host.GoogleServices;

/**
 * Photo and video export to Picasa Web Albums through the GData stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PicasaExportTest {

    /**
     * One address serves as login, account name and the key for both GoogleServices.ALBUMS and the
     * MediaExport lookups, so all of these must agree.
     */
    private static final String USER = "traveller@example.com";

    private ExportFixture fx;

    @Before
    public void setUp() throws Exception {
        // The nanoTime suffix makes the trip name, and so the album key, unique within the static
        // ALBUMS map; the Greek word makes the title assertion cover non-ASCII text.
        fx = new ExportFixture("Αθήνα Trip " + System.nanoTime());
        // The token comes from a real login call so uploads are accepted;
        // aRefusedTokenEndsInTheErrorMessage later replaces it with one that is refused.
        String token = new GoogleClientLogin().getAuthenticationTokenPicasa(USER, "secret-pass");
        new AccountStorage(fx.activity).save(new Account(USER, USER, null, token, null, null, null), ExportType.PICASA);
    }

    private PicasaExportContext context() {
        PicasaExportContext context = new PicasaExportContext();
        // Public access is what makes the album's access read "public" in the first test.
        context.setPublic(true);
        return context;
    }

    private GoogleServices.Album album() {
        // Albums are keyed by the trip name with spaces removed, e.g. "Αθήνα Trip 42" becomes
        // "ΑθήναTrip42"; this returns null until the album exists, which the cancel test's polling
        // relies on.
        return GoogleServices.ALBUMS.get(USER).get(fx.trip.getName().replace(" ", ""));
    }

    @Test
    public void photosGoOnceIntoTheTripAlbumAndAVideoFollows() throws Exception {
        // The export returns the message shown to the user, so it is compared with the string
        // resource rather than literal text.
        String done = fx.export(new PicasaAlbumExporter(new PhotoExportSettingsMapper(fx.activity)), fx.trip.getId(),
                context(), false);
        assertEquals(fx.text(R.string.Picasa_export_done_success), done);
        GoogleServices.Album album = album();
        assertEquals(fx.trip.getName(), album.title);
        assertEquals("public", album.access);
        // The fixture trip has two photos, uploaded in order, Lake first with its summary, then
        // Peak.
        assertEquals(2, album.media.size());
        assertEquals("Lake", album.media.get(0).title);
        assertEquals("Blue water", album.media.get(0).summary);
        assertEquals("Peak", album.media.get(1).title);
        // The record is found by trip, item, export type and user; its additional information
        // holds the album URL of the uploaded photo.
        MediaExport record = fx.dao.getMediaExportDao().getMediaExport(fx.trip.getId(), fx.photo1.getId(),
                ExportType.PICASA, USER);
        assertEquals("Lake", record.getItemName());
        assertTrue(record.getAdditionalInformation().startsWith("http://picasaweb.google.com/traveller/"));

        // Exporting the same trip again must neither upload the two photos a second time nor
        // create another album with the trip's title.
        fx.export(new PicasaAlbumExporter(new PhotoExportSettingsMapper(fx.activity)), fx.trip.getId(), context(), false);
        assertEquals(2, album().media.size());
        assertEquals(1, countAlbums());

        // The video lands in the same album as the third entry, and its record keeps that entry's
        // id after a '#'.
        assertEquals(fx.text(R.string.Picasa_export_done_success),
                fx.export(new PicasaVideoExporter(), fx.video.getId(), context(), true));
        assertEquals("Climb", album.media.get(2).title);
        assertEquals("video/3gpp", album.media.get(2).contentType);
        MediaExport videoRecord = fx.dao.getMediaExportDao().getMediaExport(fx.trip.getId(), fx.video.getId(),
                ExportType.PICASA, USER);
        assertTrue(videoRecord.getAdditionalInformation().contains("#" + album.media.get(2).id));
    }

    private int countAlbums() {
        int n = 0;
        for (Map.Entry<String, GoogleServices.Album> entry : GoogleServices.ALBUMS.get(USER).entrySet()) {
            // Counting by title rather than key catches a second album with the trip's name even
            // if it were stored under another key.
            n += entry.getValue().title.equals(fx.trip.getName()) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void cancelStopsTheExportAfterThePhotoUnderWay() throws Exception {
        final PicasaAlbumExporter exporter = new PicasaAlbumExporter(new PhotoExportSettingsMapper(fx.activity));
        // A helper thread waits until the first photo shows up in the album and then interrupts
        // the exporter, while the export itself runs on the test thread.
        new Thread() {
            @Override
            public void run() {
                try {
                    // The checks run in this order so each is null-safe: the user's map may not
                    // exist before the first upload, then the album, then its media list.
                    while (GoogleServices.ALBUMS.get(USER) == null || album() == null || album().media.isEmpty()) {
                        Thread.sleep(5);
                    }
                } catch (InterruptedException e) {
                    return;
                }
                exporter.forceInterruption();
            }
        }.start();
        // The photo already under way completes, so exactly one photo reaches the album and
        // exactly one PHOTO export record is written.
        assertEquals(fx.text(R.string.Export_process_canceled), fx.export(exporter, fx.trip.getId(), context(), false));
        assertEquals(1, album().media.size());
        assertEquals(1, fx.dao.getMediaExportDao().getMediaExportCount(fx.trip.getId(), ExportType.PICASA, USER, true,
                "PHOTO"));
    }

    @Test
    public void aRefusedTokenEndsInTheErrorMessage() throws Exception {
        // Overwrites the accepted token from setUp with one the service refuses.
        new AccountStorage(fx.activity).save(new Account(USER, USER, null, "stale", null, null, null), ExportType.PICASA);
        String done = fx.export(new PicasaAlbumExporter(new PhotoExportSettingsMapper(fx.activity)), fx.trip.getId(),
                context(), false);
        // The photo exporter's message only has to contain the connection hint, while the video
        // exporter must return exactly the Internet_connection_problem string.
        assertTrue(done, done.contains("Please check your internet connection"));
        assertEquals(fx.text(R.string.Internet_connection_problem),
                fx.export(new PicasaVideoExporter(), fx.video.getId(), context(), true));
    }
}
