/*
 * Opens each video export screen through PhotoAdmin's start methods, takes the intent recorded on
 * the application's shadow, and builds whichever activity class that intent names. ExportFixture
 * supplies the trip, the video entry and an activity, and the video's file Climb.3gp lives in that
 * activity's files directory. ShadowMediaPlayer is given the file's duration before a screen is
 * opened, because the screen shows its limit as soon as it is set up. The tests cover per-service
 * duration and size limits, sign-in state, a second export being refused, and the notice shown
 * when the media store entry is gone.
 */
package com.fenlatro.mobile.tripjournal.videoexporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.facebook.android.SessionEvents;
import com.fenlatro.mobile.tripjournal.common.ErrorMessageActivity;
import com.fenlatro.mobile.tripjournal.exporter.Account;
import com.fenlatro.mobile.tripjournal.exporter.AccountStorage;
import com.fenlatro.mobile.tripjournal.exporter.ExportFixture;
import com.fenlatro.mobile.tripjournal.exporter.ExportType;
import com.fenlatro.mobile.tripjournal.menu.NotificationActivity;
import com.fenlatro.mobile.tripjournal.photo.PhotoAdmin;
import com.fenlatro.mobile.tripjournal.picasa.client.GoogleClientLogin;
import com.fenlatro.mobile.tripjournal.trip.ExportPopupActivity;
import com.fenlatro.mobile.tripjournal.videoexporter.facebook.FacebookVideoExportActivity;
import com.fenlatro.mobile.tripjournallite.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.RandomAccessFile;

import host.GoogleServices;

/**
 * The four video export screens, each started as the photo screens start it: the services'
 * limits, a video already exported, and a video whose file is gone.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoExportScreensTest {

    private static final String USER = "traveller@example.com";

    private ExportFixture fx;
    private File file;

    @Before
    public void setUp() throws Exception {
        // The nanoTime suffix gives each run a distinct trip name, so the album looked up by trip
        // name in the export test belongs to this run.
        fx = new ExportFixture("Gorge " + System.nanoTime());
        file = new File(fx.activity.getFilesDir(), "Climb.3gp");
    }

    private void signIn(ExportType type, String token) {
        // USER fills both the name and the id fields, and the token is the only credential set.
        new AccountStorage(fx.activity).save(new Account(USER, USER, null, token, null, null, null), type);
    }

    /** The video plays for that long, as the phone's media player tells. */
    private void lasts(int ms) {
        // Registers ms as the duration of the file's data source, which any screen opened
        // afterwards reads.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fx.activity, Uri.fromFile(file)),
                new ShadowMediaPlayer.MediaInfo(ms, 0));
    }

    /** Opens the screen with the intent that PhotoAdmin starts. */
    private VideoExportActivity open(ExportType type) throws Exception {
        int video = fx.video.getId();
        // Any type other than FLICKR, FACEBOOK or PICASA goes to the YouTube upload.
        if (type == ExportType.FLICKR) {
            PhotoAdmin.startFlickrVideoUpload(fx.activity, video, fx.trip.getId());
        } else if (type == ExportType.FACEBOOK) {
            PhotoAdmin.startFacebookVideoUpload(fx.activity, video, fx.trip.getId());
        } else if (type == ExportType.PICASA) {
            PhotoAdmin.startPicasaVideoUpload(fx.activity, video, fx.trip.getId());
        } else {
            PhotoAdmin.startYoutubeUpload(fx.activity, video, fx.trip.getId());
        }
        Intent intent = shadowOf(fx.activity.getApplication()).getNextStartedActivity();
        // The class name in the recorded intent picks the concrete screen. It must be a
        // VideoExportActivity subclass for the cast to hold.
        return (VideoExportActivity) Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    private static boolean canExport(Activity screen) {
        return screen.findViewById(R.id.video_export_button).isEnabled();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String limit(Activity screen) {
        TextView label = (TextView) screen.findViewById(R.id.video_duration_label);
        // Returns null when the label is hidden, meaning no limit was exceeded.
        return label.getVisibility() == View.VISIBLE ? label.getText().toString() : null;
    }

    @Test
    public void eachServiceRefusesAVideoPastItsLimits() throws Exception {
        // Without a signed-in account, export is disabled even before any limit applies.
        assertFalse(canExport(open(ExportType.FLICKR)));
        signIn(ExportType.FLICKR, "flickr-token");
        // 91000 ms is 91 s, one second past Flickr's 90-second limit.
        lasts(91000);
        VideoExportActivity flickr = open(ExportType.FLICKR);
        assertFalse(canExport(flickr));
        assertEquals("The video is longer than 90 seconds.", limit(flickr));
        assertEquals(flickr.getString(R.string.Logged_in_user, USER), text(flickr, R.id.logged_in_video_user));
        assertEquals(View.VISIBLE, flickr.findViewById(R.id.public_video_checkbox).getVisibility());

        lasts(601000);
        signIn(ExportType.YOUTUBE, "youtube-token");
        // 601000 ms is refused by YouTube, while 600999 ms below is accepted, so the bound lies
        // between those two values.
        assertEquals(fx.text(R.string.Youtube_video_duration_excedeed), limit(open(ExportType.YOUTUBE)));
        lasts(600999);
        VideoExportActivity youtube = open(ExportType.YOUTUBE);
        assertTrue(canExport(youtube));
        assertNull(limit(youtube));

        // a Facebook screen once closed no longer follows sign-ins
        PhotoAdmin.startFacebookVideoUpload(fx.activity, fx.video.getId(), fx.trip.getId());
        ActivityController<FacebookVideoExportActivity> closed = Robolectric.buildActivity(
                FacebookVideoExportActivity.class, shadowOf(fx.activity.getApplication()).getNextStartedActivity()).setup();
        // The screen is fully destroyed before the sign-in event fires.
        closed.pause().stop().destroy();
        signIn(ExportType.FACEBOOK, "facebook-token");
        SessionEvents.onLoginSuccess();
        // The destroyed screen's user label stays empty after the login success event.
        assertEquals("", text(closed.get(), R.id.logged_in_video_user));
        lasts(60000);
        RandomAccessFile big = new RandomAccessFile(file, "rw");
        // 101 MB is past Facebook's 100 MB bound, while 60 seconds stays within its duration
        // limit.
        big.setLength(101L * 1024 * 1024);
        big.close();
        VideoExportActivity facebook = open(ExportType.FACEBOOK);
        assertFalse(canExport(facebook));
        assertEquals("The video is bigger than 100 MB.", limit(facebook));
        assertEquals(View.INVISIBLE, facebook.findViewById(R.id.public_video_checkbox).getVisibility());
        // The size is reported as 101 × 1024 = 103424.
        assertEquals(facebook.getString(R.string.Video_size, "103424"), text(facebook, R.id.video_size));

        // a duration the player can't tell is past any limit, but Picasa has none
        ShadowMediaPlayer.resetStaticState();
        assertEquals("The video is longer than 90 seconds.", limit(open(ExportType.FLICKR)));
        signIn(ExportType.PICASA, "picasa-token");
        assertTrue(canExport(open(ExportType.PICASA)));
    }

    @Test
    public void aVideoIsExportedOnceThenShownAsAlreadyExported() throws Exception {
        // A real token from GoogleClientLogin is needed here, because this test actually uploads.
        signIn(ExportType.PICASA, new GoogleClientLogin().getAuthenticationTokenPicasa(USER, "secret-pass"));
        VideoExportActivity screen = open(ExportType.PICASA);
        screen.findViewById(R.id.video_export_button).performClick();
        Intent run = shadowOf(screen).getNextStartedActivity();
        // The default passed is false, so true proves the screen sent the public flag.
        assertTrue(run.getBooleanExtra("public", false));
        final TextView done = (TextView) Robolectric.buildActivity(ExportPopupActivity.class, run).setup().get()
                .findViewById(R.id.export_done_message);
        ExportFixture.waitFor(() -> done.getText().length() > 0);
        assertEquals(fx.text(R.string.Picasa_export_done_success), done.getText().toString());
        // The album is keyed by the trip name with spaces removed, and the media title is the file
        // name without its extension.
        assertEquals("Climb", GoogleServices.ALBUMS.get(USER).get(fx.trip.getName().replace(" ", "")).media.get(0).title);

        screen.findViewById(R.id.video_export_button).performClick();
        Intent error = shadowOf(screen).getNextStartedActivity();
        assertEquals(ErrorMessageActivity.class.getName(), error.getComponent().getClassName());
        // A second export of the same video is refused with Already_exported_video instead of
        // starting another upload.
        assertEquals(R.string.Already_exported_video, error.getIntExtra(ErrorMessageActivity.MESSAGE_KEY, 0));
    }

    @Test
    public void aVideoWhoseFileIsGoneOpensTheNoticeAndItsOkClosesTheScreen() throws Exception {
        signIn(ExportType.YOUTUBE, "youtube-token");
        // Deletes the video's media store entry by its full-size id, so the screen finds no video
        // to export.
        fx.activity.getContentResolver().delete(
                Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "" + fx.video.getFullSizeId()), null, null);
        VideoExportActivity screen = open(ExportType.YOUTUBE);
        // Both the export button and the login button must be disabled.
        assertFalse(canExport(screen) || screen.findViewById(R.id.video_login_button).isEnabled());
        final ShadowActivity shadow = shadowOf(screen);
        ExportFixture.waitFor(() -> shadow.peekNextStartedActivity() != null);
        ShadowActivity.IntentForResult notice = shadow.getNextStartedActivityForResult();
        // The notice is started for a result, and the code it returns is sent back with this
        // request code.
        assertEquals(9900, notice.requestCode);
        assertEquals("VIDEO_DELETED", notice.intent.getStringExtra(NotificationActivity.NOTIFICATION_TYPE));
        NotificationActivity popup = Robolectric.buildActivity(NotificationActivity.class, notice.intent).setup().get();
        popup.findViewById(R.id.main_menu_popup_ok_button).performClick();
        shadow.receiveResult(notice.intent, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
        // Feeding the popup's OK result back to the screen makes the screen finish.
        assertTrue(screen.isFinishing());
    }
}
