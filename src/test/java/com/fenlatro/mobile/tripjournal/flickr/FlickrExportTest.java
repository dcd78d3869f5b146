/*
 * Tests Flickr sign-in and export against the services the fixture starts. Sign-in starts
 * FlickrLoginActivity from the manager's intent, and its WebView loads the Flickr auth page. The
 * test then feeds the page's WebViewClient callback URLs carrying a frob, first one the exchange
 * refuses and then the real one, until the screen finishes and an account is stored. The tests
 * export photos and a video into the photoset named after the trip. They look the results up
 * through the Flickr API classes and the stored export records.
 */
package com.fenlatro.mobile.tripjournal.flickr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.aetrion.flickr.REST;
import com.aetrion.flickr.auth.AuthInterface;
import com.aetrion.flickr.photosets.Photoset;
import com.aetrion.flickr.photosets.PhotosetsInterface;
import com.fenlatro.mobile.tripjournal.exporter.Account;
import com.fenlatro.mobile.tripjournal.exporter.AccountStorage;
import com.fenlatro.mobile.tripjournal.exporter.ExportFixture;
import com.fenlatro.mobile.tripjournal.exporter.ExportType;
import com.fenlatro.mobile.tripjournal.settings.mapper.PhotoExportSettingsMapper;
import com.fenlatro.mobile.tripjournal.videoexporter.flickr.FlickrVideoExporter;
import com.fenlatro.mobile.tripjournallite.R;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Sign-in through the Flickr login page's callback, then photo and video export to a photoset.
 */
@RunWith(RobolectricTestRunner.class)
public class FlickrExportTest {

    private ExportFixture fx;
    private Account account;

    @Before
    public void signIn() throws Exception {
        fx = new ExportFixture("Dunes " + System.nanoTime());
        assertNull(new FlickrAuthenticationManager().login(fx.activity, true));
        Intent intent = shadowOf(fx.activity.getApplication()).getNextStartedActivity();
        // left before the frob came back: the late answer finds the screen gone
        final FlickrLoginActivity left;
        // The whole lifecycle of this first screen runs while the test holds the AuthInterface
        // class monitor, so code synchronizing on that class waits until the screen is destroyed.
        synchronized (AuthInterface.class) {
            left = Robolectric.buildActivity(FlickrLoginActivity.class, intent).setup().pause().stop().destroy().get();
        }
        // Waits for the late answer to add its view to the destroyed screen, so it cannot race the
        // second screen.
        ExportFixture.waitFor(() -> ((ViewGroup) left.findViewById(android.R.id.content)).getChildCount() > 0);
        final FlickrLoginActivity login = Robolectric.buildActivity(FlickrLoginActivity.class, intent).setup().get();
        final ViewGroup content = (ViewGroup) login.findViewById(android.R.id.content);
        ExportFixture.waitFor(() -> content.getChildCount() > 0);
        WebView page = (WebView) content.getChildAt(0);
        String url = shadowOf(page).getLastLoadedUrl();
        // The loaded URL must be the auth page carrying the app's API key.
        assertTrue(url, url.startsWith("http://www.flickr.com/services/auth/?api_key=" + fx.text(R.string.Flickr_export_api_key)));
        // a frob the exchange refuses: the wait ends and the page stays for another try
        shadowOf(page).getWebViewClient().onPageStarted(page, "http://www.callback-host.example?frob=stale", null);
        // With the stale frob, the progress dialog must close while the screen keeps running.
        ExportFixture.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(login.isFinishing());
        // replaceFirst is greedy, so it keeps what follows the last frob= in the loaded URL; for
        // ...&frob=abc it yields abc.
        shadowOf(page).getWebViewClient().onPageStarted(page,
                "http://www.callback-host.example?frob=" + url.replaceFirst(".*frob=", ""), null);
        ExportFixture.waitFor(() -> login.isFinishing());
        account = new AccountStorage(fx.activity).getAccount(ExportType.FLICKR);
        assertTrue(account.getUserId().endsWith("@N01"));
    }

    private FlickrExportContext context() {
        FlickrExportContext context = new FlickrExportContext();
        context.setPublic(true);
        return context;
    }

    /**
     * Returns the user's photoset titled with the trip name, or null when none exists.
     */
    private Photoset photoset() throws Exception {
        for (Photoset photoset : new PhotosetsInterface().getList(account.getUserId()).getPhotosets()) {
            if (photoset.getTitle().equals(fx.trip.getName())) {
                return photoset;
            }
        }
        return null;
    }

    @Test
    public void photosGoOnceIntoTheTripPhotosetAndAVideoFollows() throws Exception {
        assertEquals(fx.text(R.string.Picasa_export_done_success), fx.export(
                new FlickrAlbumExporter(new PhotoExportSettingsMapper(fx.activity)), fx.trip.getId(), context(), false));
        List<String> ids = photoset().getPhotoIds();
        assertEquals(2, ids.size());
        Map<String, String> lake = REST.getPhoto(ids.get(0));
        // The Flickr title joins trip name, media name and media id with underscores; the
        // description is the comment.
        assertEquals(fx.trip.getName() + "_Lake_" + fx.photo1.getId(), lake.get("title"));
        assertEquals("Blue water", lake.get("description"));
        assertEquals("1", lake.get("is_public"));
        assertEquals("46.05", lake.get("latitude").substring(0, 5));
        // Photos and the video share one record value: the set's page URL built from the user id
        // and the photoset id.
        String setUrl = "http://www.flickr.com/photos/" + account.getUserId() + "/sets/" + photoset().getId() + "/";
        assertEquals(setUrl, fx.dao.getMediaExportDao().getMediaExport(fx.trip.getId(), fx.photo2.getId(),
                ExportType.FLICKR, account.getUserName()).getAdditionalInformation());

        // Re-exporting leaves two photos, so photos already exported are not uploaded again.
        fx.export(new FlickrAlbumExporter(new PhotoExportSettingsMapper(fx.activity)), fx.trip.getId(), context(), false);
        assertEquals(2, photoset().getPhotoIds().size());

        assertEquals(fx.text(R.string.Picasa_export_done_success),
                fx.export(new FlickrVideoExporter(), fx.video.getId(), context(), true));
        ids = photoset().getPhotoIds();
        // The video is appended after the two photos, at index 2.
        assertEquals("video", REST.getPhoto(ids.get(2)).get("media"));
        assertEquals(setUrl, fx.dao.getMediaExportDao().getMediaExport(fx.trip.getId(), fx.video.getId(),
                ExportType.FLICKR, account.getUserName()).getAdditionalInformation());
    }

    @Test
    public void anEmptyVideoAndARefusedTokenEndInTheirErrorMessages() throws Exception {
        File video = new File(fx.activity.getFilesDir(), "Climb.3gp");
        // Overwrites the fixture's Climb.3gp, the video's file, with zero bytes.
        FileUtils.writeByteArrayToFile(video, new byte[0]);
        assertEquals("Video upload limit exceeded.", fx.export(new FlickrVideoExporter(), fx.video.getId(), context(), true));

        // A stored token of "stale" must end in a message asking to check the connection, with no
        // photoset created.
        new AccountStorage(fx.activity).save(new Account(null, null, null, "stale", null, null, null), ExportType.FLICKR);
        String done = fx.export(new FlickrAlbumExporter(new PhotoExportSettingsMapper(fx.activity)), fx.trip.getId(),
                context(), false);
        assertTrue(done, done.contains("Please check your internet connection"));
        assertNull(photoset());
    }
}
