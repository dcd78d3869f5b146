/*
 * Walks the trip export screens through Robolectric: the TripExportActivity hub,
 * SettingsPopupActivity, ExportPopupActivity and the EndTripExportFacebookActivity prompt. Screens
 * are not chained automatically; after each click next() pops the intent the application started
 * and checks its target, and open() builds the following screen from that intent. setUp creates a
 * fresh ExportFixture whose trip, with its two photos and current-trip state, the counts asserted
 * below depend on.
 */
package com.fenlatro.mobile.tripjournal.trip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application.ActivityLifecycleCallbacks;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.fenlatro.mobile.tripjournal.emailexport.EmailExportActivity;
import com.fenlatro.mobile.tripjournal.exporter.Account;
import com.fenlatro.mobile.tripjournal.exporter.AccountStorage;
import com.fenlatro.mobile.tripjournal.exporter.ExportFixture;
import com.fenlatro.mobile.tripjournal.exporter.ExportType;
import com.fenlatro.mobile.tripjournal.exporter.LoginActivity;
import com.fenlatro.mobile.tripjournal.menu.MainMenuActivity;
import com.fenlatro.mobile.tripjournal.picasa.PicasaAuthenticationManager;
import com.fenlatro.mobile.tripjournal.picasa.client.GoogleClientLogin;
import com.fenlatro.mobile.tripjournallite.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Proxy;

import host.FacebookExportServer;

/**
 * The trip export screens as the phone joins them: the export hub, the photo-export settings
 * popup, the export popup running an album export, and the end-of-trip prompt.
 */
@RunWith(RobolectricTestRunner.class)
public class TripExportScreensTest {

    private static final String USER = "traveller@example.com";

    private ExportFixture fx;

    @Before
    public void setUp() throws Exception {
        // The nanoTime suffix keeps the trip name unique from run to run.
        fx = new ExportFixture("Glacier " + System.nanoTime());
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private Intent next(Class<? extends Activity> target) {
        // Each call pops one intent from the application's queue of started activities; if nothing
        // was started, the null intent makes the call fail.
        Intent intent = shadowOf(fx.activity.getApplication()).getNextStartedActivity();
        assertEquals(target.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static boolean canExport(Activity popup) {
        // A screen counts as able to export exactly when its export button is enabled.
        return popup.findViewById(R.id.export_settings_export_button).isEnabled();
    }

    private static int visibility(Activity screen, int id) {
        return screen.findViewById(id).getVisibility();
    }

    private static boolean back(Activity screen) {
        // Sends the key straight to onKeyDown; the result says whether the screen handled it.
        return screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private boolean mainMenuOnTop() {
        // Returning to the main menu must clear the stack above it, shown by
        // FLAG_ACTIVITY_CLEAR_TOP on the started intent.
        return (next(MainMenuActivity.class).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
    }

    private Intent endTripPrompt() {
        return new Intent(fx.activity, EndTripExportFacebookActivity.class).putExtra("TRIP_ID", fx.trip.getId());
    }

    @Test
    public void hubStartsEachExportOfTheTripAndTweetsTheLocationOnlyWhileItIsOpen() {
        Intent start = new Intent(fx.activity, TripExportActivity.class).putExtra("TRIP_ID", fx.trip.getId());
        TripExportActivity hub = open(TripExportActivity.class, start);
        // The location tweet button is visible while the trip is still the current one.
        assertEquals(View.VISIBLE, visibility(hub, R.id.tweet_my_location_button));
        int[] buttons = {R.id.PicasaExport_button, R.id.FlickrExport_button, R.id.FacebookExport_button};
        ExportType[] types = {ExportType.PICASA, ExportType.FLICKR, ExportType.FACEBOOK};
        // Each of the three service buttons opens the settings popup with its own ExportType and
        // the same trip id; -1 as the default makes a missing extra fail.
        for (int i = 0; i < buttons.length; i++) {
            hub.findViewById(buttons[i]).performClick();
            Intent settings = next(SettingsPopupActivity.class);
            assertEquals(types[i], settings.getSerializableExtra("ExportType"));
            assertEquals(fx.trip.getId(), settings.getIntExtra("TRIP_ID", -1));
        }
        hub.findViewById(R.id.ExportTrip_button).performClick();
        // KMZ and GPX both go to the email export screen and are told apart only by the
        // EXPORT_TYPE string extra.
        assertEquals("KMZ_EXPORT", next(EmailExportActivity.class).getStringExtra(TripExportActivity.EXPORT_TYPE));
        hub.findViewById(R.id.GpxExport_button).performClick();
        assertEquals("GPX_EXPORT", next(EmailExportActivity.class).getStringExtra(TripExportActivity.EXPORT_TYPE));
        TripManager.getInstance().endTrip(fx.trip);
        // After the trip ends, a newly opened hub hides the tweet button as INVISIBLE, so the
        // layout keeps its place.
        assertEquals(View.INVISIBLE, visibility(open(TripExportActivity.class, start), R.id.tweet_my_location_button));
    }

    @Test
    public void picasaPopupShowsTheLoginStateAndThePhotosLeftWithTheirSize() throws Exception {
        TripExportActivity.startExportPicasa(fx.activity, 0, fx.trip.getId());
        // The controller is kept so the same popup can later be paused and resumed in place.
        ActivityController<SettingsPopupActivity> controller = Robolectric.buildActivity(SettingsPopupActivity.class,
                next(SettingsPopupActivity.class)).setup();
        SettingsPopupActivity popup = controller.get();
        // Before sign-in, Picasa shows 480x360 and all pictures, hides the XML box and keeps
        // export disabled.
        assertEquals("480x360", text(popup, R.id.export_photo_size));
        assertEquals("All pictures", text(popup, R.id.export_type));
        assertEquals(View.INVISIBLE, visibility(popup, R.id.export_xml_checkbox));
        assertFalse(canExport(popup));
        popup.findViewById(R.id.login_button).performClick();
        // The login_type extra tells the login form which service to sign in to.
        assertEquals("PICASA", next(LoginActivity.class).getStringExtra("login_type"));

        // signed in through the login form (LoginActivityTest), then back on this screen
        String token = new GoogleClientLogin().getAuthenticationTokenPicasa(USER, "secret-pass");
        // Saving the account through the popup's context takes the place of the finished login
        // form; pause and resume make the popup read it again.
        new AccountStorage(popup).save(new Account(USER, USER, null, token, null, null, null), ExportType.PICASA);
        controller.pause().resume();
        assertEquals(fx.text(R.string.Settings_popup_logout_button_text), text(popup, R.id.loginButton_text));
        // Once signed in, both photos are pending and their size reads 80 KB.
        assertEquals("2 of 2", text(popup, R.id.export_settings_no_photos_textview));
        assertEquals("80 KB", text(popup, R.id.export_settings_size_textview));
        assertTrue(canExport(popup));

        // The same button now logs out, which clears the account, the user line and the ability to
        // export.
        popup.findViewById(R.id.login_button).performClick();
        assertFalse(new PicasaAuthenticationManager().isLoggedIn(popup) || canExport(popup));
        assertEquals("", text(popup, R.id.logged_in_user));
        // Back is handled by the popup and finishes it.
        assertTrue(back(popup) && popup.isFinishing());
    }

    @Test
    public void endOfTripPromptSendsTheAlbumAndTripToFacebookThenTheMainMenu() throws Exception {
        EndTripExportFacebookActivity prompt = open(EndTripExportFacebookActivity.class, endTripPrompt());
        assertTrue(((CheckBox) prompt.findViewById(R.id.automatic_facebook_export_checkbox)).isChecked());
        prompt.findViewById(R.id.automatic_fb_export_ok).performClick();
        Intent settings = next(SettingsPopupActivity.class);
        // Ending the trip after OK is not immediate here, so waitFor polls until no trip is
        // current.
        ExportFixture.waitFor(() -> fx.dao.getTripDao().getCurrentTrip() == null);

        final SettingsPopupActivity popup = open(SettingsPopupActivity.class, settings);
        // For Facebook the popup hides the public album box and shows the trip XML box instead.
        assertEquals(View.INVISIBLE, visibility(popup, R.id.public_album_checkbox));
        assertEquals(View.VISIBLE, visibility(popup, R.id.export_xml_checkbox));
        assertFalse(canExport(popup));
        popup.findViewById(R.id.login_button).performClick();
        // The Facebook login completes asynchronously; the test waits until the user line is
        // filled in.
        ExportFixture.waitFor(() -> text(popup, R.id.logged_in_user).length() > 0);
        Account account = new AccountStorage(popup).getAccount(ExportType.FACEBOOK);
        // The line uses the Logged_in_user format with the user name stored for the FACEBOOK
        // account.
        assertEquals(popup.getString(R.string.Logged_in_user, account.getUserName()), text(popup, R.id.logged_in_user));
        assertEquals("2 of 2", text(popup, R.id.export_settings_no_photos_textview));
        popup.findViewById(R.id.export_settings_export_button).performClick();
        // Pressing export finishes the popup and starts the export popup with the intent read
        // below.
        assertTrue(popup.isFinishing());
        Intent run = next(ExportPopupActivity.class);

        final int[] stops = {0};
        // A dynamic proxy answers every lifecycle callback of every activity in the application,
        // but only onActivityStopped raises the counter.
        fx.activity.getApplication().registerActivityLifecycleCallbacks((ActivityLifecycleCallbacks) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {ActivityLifecycleCallbacks.class}, (proxy, method, args) ->
                        stops[0] += method.getName().equals("onActivityStopped") ? 1 : 0));
        // Trip uploads are counted before and after, so this export must send exactly one trip.
        int sent = FacebookExportServer.TRIPS.size();
        ActivityController<ExportPopupActivity> exporting = Robolectric.buildActivity(ExportPopupActivity.class, run);
        final ExportPopupActivity progress = exporting.setup().get();
        // The export does not finish synchronously; waitFor polls until the done message appears.
        ExportFixture.waitFor(() -> text(progress, R.id.export_done_message).length() > 0);
        // The Facebook export reports success with the same string resource as Picasa.
        assertEquals(fx.text(R.string.Picasa_export_done_success), text(progress, R.id.export_done_message));
        assertEquals(sent + 1, FacebookExportServer.TRIPS.size());
        progress.findViewById(R.id.export_done_ok_button).performClick();
        assertTrue(mainMenuOnTop());
        exporting.pause().stop();
        // After the explicit stop of the export screen, exactly one stop has been counted.
        assertEquals(1, stops[0]);

        // back on the popup: nothing left but the trip XML, which still may go
        SettingsPopupActivity again = open(SettingsPopupActivity.class, settings);
        // Reopened from the same settings intent, the popup has no login button text and no photos
        // left, yet export stays enabled because the trip XML can still go.
        assertEquals("", text(again, R.id.loginButton_text));
        assertEquals("0 of 2", text(again, R.id.export_settings_no_photos_textview));
        assertTrue(canExport(again));
        // Clicking the XML box takes away the last item to send, so export turns off and the size
        // reads 0 KB.
        again.findViewById(R.id.export_xml_checkbox).performClick();
        assertFalse(canExport(again));
        assertEquals("0 KB", text(again, R.id.export_settings_size_textview));
        // Leaving with back also returns to the main menu with the stack cleared.
        back(again);
        assertTrue(mainMenuOnTop());
    }

    @Test
    public void endOfTripPromptRemembersTheBoxAndWithoutItEndsTheTripAtOnce() {
        EndTripExportFacebookActivity prompt = open(EndTripExportFacebookActivity.class, endTripPrompt());
        // Answering no closes the prompt and leaves the trip current.
        prompt.findViewById(R.id.automatic_fb_export_no).performClick();
        assertTrue(prompt.isFinishing());
        assertNotNull(fx.dao.getTripDao().getCurrentTrip());

        // Clicking the box on one prompt is remembered, so the next prompt opens with it unticked.
        open(EndTripExportFacebookActivity.class, endTripPrompt()).findViewById(R.id.automatic_facebook_export_checkbox)
                .performClick();
        prompt = open(EndTripExportFacebookActivity.class, endTripPrompt());
        assertFalse(((CheckBox) prompt.findViewById(R.id.automatic_facebook_export_checkbox)).isChecked());
        // With the box unticked, OK ends the trip before the check runs, with no waiting, and
        // heads for the main menu.
        prompt.findViewById(R.id.automatic_fb_export_ok).performClick();
        assertNull(fx.dao.getTripDao().getCurrentTrip());
        assertTrue(mainMenuOnTop());
    }
}
