/*
 * Exports the fixture's video to YouTube in two ways: through ExportPopupActivity with the same
 * extras the export screen sends, and directly through YoutubeVideoExporter via
 * ExportFixture.export. setUp obtains a token from YoutubeClient against the local Google services
 * and stores it as the YouTube account. The first test uses that token to upload, then checks the
 * uploaded media entry and the stored export record. The second test overwrites the account with
 * an unaccepted token, deletes the video file, and feeds VideoExportListener an error directly.
 */
package com.fenlatro.mobile.tripjournal.videoexporter.youtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.fenlatro.mobile.tripjournal.exporter.Account;
import com.fenlatro.mobile.tripjournal.exporter.AccountStorage;
import com.fenlatro.mobile.tripjournal.exporter.ExportFixture;
import com.fenlatro.mobile.tripjournal.exporter.ExportListenerInfo;
import com.fenlatro.mobile.tripjournal.exporter.ExportType;
import com.fenlatro.mobile.tripjournal.trip.ExportPopupActivity;
import com.fenlatro.mobile.tripjournal.videoexporter.VideoExportListener;
import com.fenlatro.mobile.tripjournallite.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import host.GoogleServices;

/**
 * Video export to YouTube through the upload stand-in, run by the export screen.
 */
@RunWith(RobolectricTestRunner.class)
public class YoutubeExportTest {

    private static final String USER = "traveller@example.com";

    private ExportFixture fx;

    @Before
    public void signIn() throws Exception {
        fx = new ExportFixture("Canyon");
        // The token comes from the local services, so the upload in the first test is accepted.
        String token = new YoutubeClient().getAuthenticationToken(USER, "secret-pass");
        new AccountStorage(fx.activity).save(new Account(USER, null, null, token, null, null, null), ExportType.YOUTUBE);
    }

    @Test
    public void theVideoIsUploadedWithItsTitleAndDescriptionAndItsLinkStored() throws Exception {
        // These are the extras the video export screen sends: the export type, the video's id and
        // the public flag.
        Intent intent = new Intent(fx.activity, ExportPopupActivity.class).putExtra("ExportType", ExportType.YOUTUBE)
                .putExtra("ENTITY_ID", fx.video.getId()).putExtra("public", true);
        final ExportPopupActivity popup = Robolectric.buildActivity(ExportPopupActivity.class, intent).setup().get();
        final TextView done = (TextView) popup.findViewById(R.id.export_done_message);
        // The done message fills in once the upload finishes.
        ExportFixture.waitFor(() -> done.getText().length() > 0);
        assertEquals(fx.text(R.string.Picasa_export_done_success), done.getText().toString());
        popup.findViewById(R.id.export_done_ok_button).performClick();
        // The OK button closes the popup.
        assertTrue(popup.isFinishing());
        List<GoogleServices.Media> videos = GoogleServices.VIDEOS.get(USER);
        // The last entry is this test's upload, since earlier uploads for the same user may
        // already be in the list.
        GoogleServices.Media video = videos.get(videos.size() - 1);
        assertEquals("Climb", video.title);
        assertEquals("Steep Video shared with Trip Journal - http://www.trip-journal.com", video.summary);
        // The upload is public because the intent passed public as true.
        assertFalse(video.isPrivate);
        assertEquals("video/3gpp", video.contentType);
        // The export record keyed by trip, video, type and user stores the watch URL built from
        // the uploaded id.
        assertEquals("http://www.youtube.com/watch?v=" + video.id, fx.dao.getMediaExportDao().getMediaExport(
                fx.trip.getId(), fx.video.getId(), ExportType.YOUTUBE, USER).getAdditionalInformation());
    }

    @Test
    public void aRefusedUploadOrSignInShowsItsMessage() throws Exception {
        new AccountStorage(fx.activity).save(new Account(USER, null, null, "stale", null, null, null), ExportType.YOUTUBE);
        // A token the service does not accept makes the export return Youtube_validation_error.
        assertEquals(fx.text(R.string.Youtube_validation_error),
                fx.export(new YoutubeVideoExporter(), fx.video.getId(), new YoutubeExportContext(), true));

        new File(fx.activity.getFilesDir(), "Climb.3gp").delete();
        fx.export(new YoutubeVideoExporter(), fx.video.getId(), new YoutubeExportContext(), true);
        // When the file is gone, the exporter reports it with a toast.
        assertEquals("The video does not exist on the SDCard.", ShadowToast.getTextOfLatestToast());

        View layout = fx.activity.getLayoutInflater().inflate(R.layout.export_progress_popup, null);
        // A listener built on its own from the progress layout receives an Invalid_login_message
        // update.
        new VideoExportListener(layout, new Handler(), fx.activity).update(null,
                new ExportListenerInfo(R.string.Invalid_login_message, 3));
        // The update reaches the layout through the Handler, so the looper must be idled before
        // the message is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(fx.text(R.string.Invalid_login_message),
                ((TextView) layout.findViewById(R.id.export_done_message)).getText().toString());
    }
}
