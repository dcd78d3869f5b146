/*
 * Exercises the main menu the way the launcher reaches it, through the splash screen. setUp gives
 * the phone a mounted card with room and GPS on. Helpers open the menu, pop and check the next
 * started screen, click and idle the main looper, save trips and poll with a 60-second deadline.
 * Tests cover the buttons a trip's state enables, release notes per version, database backup and
 * restore, and the new-trip and purchase flow. They also cover the feedback form, the user guide
 * and the storage notices.
 */
package com.fenlatro.mobile.tripjournal.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.fenlatro.mobile.tripjournal.SplashScreenActivity;
import com.fenlatro.mobile.tripjournal.TripJournalApplication;
import com.fenlatro.mobile.tripjournal.inappbilling.FeaturesDataStorage;
import com.fenlatro.mobile.tripjournal.inappbilling.PurchaseItemsActivity;
import com.fenlatro.mobile.tripjournal.license.FeatureService;
import com.fenlatro.mobile.tripjournal.logcollector.FeedBackEmailProgressActivity;
import com.fenlatro.mobile.tripjournal.logcollector.SendFeedbackActivity;
import com.fenlatro.mobile.tripjournal.model.Trip;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.persistence.TripDao;
import com.fenlatro.mobile.tripjournal.persistence.sql.ExportDatabase;
import com.fenlatro.mobile.tripjournal.photo.image.gallery.MiniThumbFile;
import com.fenlatro.mobile.tripjournal.trip.CurrentTripActivity;
import com.fenlatro.mobile.tripjournal.trip.NewTripMapViewActivity;
import com.fenlatro.mobile.tripjournal.trip.TripArchiveActivity;
import com.fenlatro.mobile.tripjournal.trip.TripManager;
import com.fenlatro.mobile.tripjournallite.R;

import host.Host;
import host.TripJournalServer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.Date;

/**
 * The main menu as the launcher opens it, and the screens its buttons and options menu start.
 */
@RunWith(RobolectricTestRunner.class)
public class MainMenuActivityTest {

    private Context app;
    private TripDao trips;

    /** A phone with a mounted card with room on it and GPS on. */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ExportDatabase.reset();
        trips = PersistenceClient.getDaoFactory().getTripDao();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers 100000 total, free and available blocks for the app folder, so the card has
        // room; the storage test later drops free and available blocks to 10.
        ShadowStatFs.registerStats(TripJournalApplication.APPLICATION_FOLDER, 100000, 100000, 100000);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** The menu as the splash screen starts it. */
    private ActivityController<MainMenuActivity> openMenu() {
        // The splash screen must finish itself and start the menu, which is then built from that
        // started intent.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        assertTrue(splash.isFinishing());
        return Robolectric.buildActivity(MainMenuActivity.class, started(splash, MainMenuActivity.class)).setup();
    }

    private static Intent started(Activity activity, Class<? extends Activity> screen) {
        // Idles first, so starts posted to the main looper are recorded before the next one is
        // popped.
        idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static void clickYes(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private Trip saveTrip(int state) {
        Trip trip = new Trip();
        // Named after the current count (Trip 0, Trip 1 and so on), so names stay distinct while
        // no trip is deleted.
        trip.setName("Trip " + trips.getTripCount());
        trip.setStartDate(new Date(1000));
        trip.setState(state);
        return trips.saveTrip(trip);
    }

    private static void await(String what, java.util.concurrent.Callable<Boolean> done) throws Exception {
        // Polls every 50 ms, idling the main looper between checks, and fails with the given label
        // after 60 s.
        for (long end = System.currentTimeMillis() + 60000; !done.call(); Thread.sleep(50)) {
            assertTrue(what, System.currentTimeMillis() < end);
            idle();
        }
    }

    @Test
    public void continueNeedsACurrentTripAndArchiveAnArchivedOne() {
        MainMenuActivity menu = openMenu().get();
        // With no trips both buttons start disabled; a fresh menu is opened after each change
        // below.
        assertFalse(menu.findViewById(R.id.ContinueTrip_button).isEnabled());
        assertFalse(menu.findViewById(R.id.TripArchive_button).isEnabled());

        Trip trip = saveTrip(Trip.STATE_OPEN);
        menu = openMenu().get();
        assertTrue(menu.findViewById(R.id.ContinueTrip_button).isEnabled());
        assertFalse(menu.findViewById(R.id.TripArchive_button).isEnabled());
        click(menu, R.id.ContinueTrip_button);
        Intent current = started(menu, CurrentTripActivity.class);
        assertEquals(trip.getId(), current.getIntExtra("TRIP_ID", -1));
        // The open trip's id and index 1 must arrive; both extras default to other values, so a
        // missing one fails.
        assertEquals(1, current.getIntExtra("CURRENT_ACTVITY_INDEX", 0));

        // Ending the open trip makes it archived, which swaps the two buttons' states.
        TripManager.getInstance().endTrip(trips.getCurrentTrip());
        menu = openMenu().get();
        assertFalse(menu.findViewById(R.id.ContinueTrip_button).isEnabled());
        assertTrue(menu.findViewById(R.id.TripArchive_button).isEnabled());
        click(menu, R.id.TripArchive_button);
        started(menu, TripArchiveActivity.class);
    }

    @Test
    public void releaseNotesShowOncePerVersion() {
        openMenu();
        // The first menu shows the release notes, titled with the app's name and version.
        AlertDialog notes = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Trip Journal 1.0", shadowOf(notes).getTitle().toString());
        clickYes(notes);
        openMenu();
        // After the notes were accepted, a second menu opens no new dialog, so the latest dialog
        // is still the same one.
        assertSame(notes, ShadowAlertDialog.getLatestAlertDialog());

        // Raising the package's versionCode by one makes the next menu show the notes again.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode++;
        openMenu();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void backupThenRestoreBringsBackTheDatabaseAndPhotos() throws Exception {
        // Backup content: one archived trip, a photo in the thumbs folder and a mini thumbnail
        // file.
        saveTrip(Trip.STATE_ARCHIVED);
        File photo = new File(TripJournalApplication.PHOTO_THUMBS_FOLDER, "1.jpg");
        FileUtils.writeStringToFile(photo, "photo");
        FileUtils.writeStringToFile(new File(MiniThumbFile.APPLICATION_THUMBS_FOLDER, "1.thumb"), "thumb");
        final MainMenuActivity menu = openMenu().get();

        shadowOf(menu).clickMenuItem(MainMenuActivity.MENU_DATABASE_BACKUP);
        final Dialog backup = ShadowDialog.getLatestDialog();
        // The backup counts as done once its progress dialog closes.
        await("backup", () -> !backup.isShowing());
        // Changes made after the backup, an extra open trip and the deleted photo, which the
        // restore must undo.
        saveTrip(Trip.STATE_OPEN);
        photo.delete();

        shadowOf(menu).clickMenuItem(MainMenuActivity.MENU_DATABASE_RESTORE);
        clickYes(ShadowAlertDialog.getLatestAlertDialog());
        // The restore counts as done once an alert titled Info shows; String.valueOf keeps a
        // missing title from throwing.
        await("restore", () -> "Info".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertEquals(1, trips.getTripCount());
        assertNull(trips.getCurrentTrip());
        assertEquals("photo", FileUtils.readFileToString(photo));

        // a backup made without thumbnails replaces the old one and restores whole
        FileUtils.deleteDirectory(new File(MiniThumbFile.APPLICATION_THUMBS_FOLDER));
        shadowOf(menu).clickMenuItem(MainMenuActivity.MENU_DATABASE_BACKUP);
        final Dialog again = ShadowDialog.getLatestDialog();
        await("backup", () -> !again.isShowing());
        saveTrip(Trip.STATE_OPEN);
        shadowOf(menu).clickMenuItem(MainMenuActivity.MENU_DATABASE_RESTORE);
        final AlertDialog restored = ShadowAlertDialog.getLatestAlertDialog();
        clickYes(restored);
        // Waits for a dialog newer than the confirmation just clicked, titled Info.
        await("restore", () -> ShadowAlertDialog.getLatestAlertDialog() != restored
                && "Info".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        // Back to the single archived trip, so the open trip saved after the second backup is
        // gone.
        assertEquals(1, trips.getTripCount());
    }

    @Test
    public void newTripEndsTheOpenTripWhileTripsAreLeftAndElseOffersAPurchaseThatStaysUnpaid() {
        saveTrip(Trip.STATE_OPEN);
        MainMenuActivity menu = openMenu().get();
        click(menu, R.id.NewTrip_button);
        // Confirming ends the open trip: no current trip remains, it counts as archived, and the
        // new-trip map screen starts.
        clickYes(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(trips.getCurrentTrip());
        assertEquals(1, trips.getArchivedTripCount());
        started(menu, NewTripMapViewActivity.class);

        // With the allowance down from one to zero, New Trip opens the purchase screen instead,
        // which shows 0 trips left.
        new FeaturesDataStorage(app).updateAvailableTripsCount(-1);
        click(menu, R.id.NewTrip_button);
        Intent purchase = started(menu, PurchaseItemsActivity.class);
        PurchaseItemsActivity shop = Robolectric.buildActivity(PurchaseItemsActivity.class, purchase).setup().get();
        assertTrue(((TextView) shop.findViewById(R.id.no_available_trips)).getText().toString().contains("0"));
        // Each of the three buy buttons must be enabled and clickable, yet none of them changes
        // the allowance or starts another screen.
        for (int buy : new int[] {R.id.first_item_buy_button, R.id.second_item_buy_button, R.id.third_item_buy_button}) {
            assertTrue(shop.findViewById(buy).isEnabled());
            click(shop, buy);
        }
        assertFalse(FeatureService.getInstance().isTripAllowed());
        assertNull(shadowOf(shop).getNextStartedActivity());
    }

    @Test
    public void feedbackFormRefusesABadAddressAndOtherwiseSends() throws Exception {
        Host.startWebServices();
        TripJournalServer.MAILS.clear();
        MainMenuActivity menu = openMenu().get();
        click(menu, R.id.mms_feedback_button);
        SendFeedbackActivity form = Robolectric.buildActivity(SendFeedbackActivity.class,
                started(menu, SendFeedbackActivity.class)).setup().get();
        Button send = (Button) form.findViewById(R.id.sf_send_button);
        EditText email = (EditText) form.findViewById(R.id.sf_email_text_view);
        ((EditText) form.findViewById(R.id.sf_feedback_edit_text)).setText("Lovely app");
        // An address without @ keeps Send disabled; a well-formed one enables it.
        email.setText("anna.example.org");
        assertFalse(send.isEnabled());
        email.setText("anna@example.org");
        assertTrue(send.isEnabled());
        ((CheckBox) form.findViewById(R.id.sf_attach_logs_cb)).setChecked(false);
        click(form, R.id.sf_send_button);

        // The progress screen started by the form sends the mail; the test waits for the server to
        // record it.
        Robolectric.buildActivity(FeedBackEmailProgressActivity.class,
                started(form, FeedBackEmailProgressActivity.class)).setup();
        await("feedback mail", () -> !TripJournalServer.MAILS.isEmpty());
        TripJournalServer.Mail mail = TripJournalServer.MAILS.remove(0);
        assertEquals("anna@example.org", mail.fields.get("from"));
        assertEquals("Lovely app", mail.fields.get("body"));
    }

    @Test
    public void userGuideShowsItsPage() throws Exception {
        MainMenuActivity menu = openMenu().get();
        click(menu, R.id.UserGuide_button);
        Intent intent = started(menu, UserGuideActivity.class);
        assertEquals(1, intent.getIntExtra("CURRENT_ACTVITY_INDEX", 0));
        UserGuideActivity guide = Robolectric.buildActivity(UserGuideActivity.class, intent).setup().get();
        // The guide's WebView must load the bundled index page, and that asset must contain an h1
        // heading.
        assertEquals("file:///android_asset/userguide/index.html",
                shadowOf((WebView) guide.findViewById(R.id.user_guide_webview)).getLastLoadedUrl());
        assertTrue(IOUtils.toString(guide.getAssets().open("userguide/index.html")).contains("<h1>"));
    }

    @Test
    public void withoutACardTheMenuIsLockedAndAFullCardIsToldOnce() throws Exception {
        // With the card unmounted, every button but Buy must be disabled.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        final MainMenuActivity menu = openMenu().get();
        for (int id : new int[] {R.id.NewTrip_button, R.id.TripArchive_button, R.id.ContinueTrip_button,
                R.id.Settings_button, R.id.mms_feedback_button, R.id.UserGuide_button}) {
            assertFalse(menu.findViewById(id).isEnabled());
        }
        assertTrue(menu.findViewById(R.id.Buy_button).isEnabled());
        // Request code 1120 carries the no-card notice, which NotificationActivity shows with its
        // message.
        IntentForResult notice = notice(menu, 1120);
        NotificationActivity popup = Robolectric.buildActivity(NotificationActivity.class, notice.intent).setup().get();
        assertEquals(app.getString(R.string.main_menu_message_no_sd_card),
                ((TextView) popup.findViewById(R.id.main_menu_popup_message)).getText().toString());
        click(popup, R.id.main_menu_popup_ok_button);
        // OK returns RESULT_OK, and delivering that result to the menu makes the menu finish.
        assertEquals(Activity.RESULT_OK, shadowOf(popup).getResultCode());
        shadowOf(menu).receiveResult(notice.intent, Activity.RESULT_OK, new Intent());
        assertTrue(menu.isFinishing());

        // the card inserted while the menu is away unlocks it on return
        ActivityController<MainMenuActivity> locked = openMenu();
        // The notice is drained first; after mounting, pause and resume must leave the four
        // buttons enabled.
        notice(locked.get(), 1120);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        locked.pause().resume();
        for (int id : new int[] {R.id.NewTrip_button, R.id.Settings_button, R.id.mms_feedback_button,
                R.id.UserGuide_button}) {
            assertTrue(locked.get().findViewById(id).isEnabled());
        }

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Mounted, but with only 10 free and 10 available blocks, so the card counts as full.
        ShadowStatFs.registerStats(TripJournalApplication.APPLICATION_FOLDER, 100000, 10, 10);
        ActivityController<MainMenuActivity> full = openMenu();
        // The full-card notice comes with request code 1121 and storage type OUT_OF_STORAGE.
        assertEquals("OUT_OF_STORAGE", notice(full.get(), 1121).intent.getStringExtra("StorageNotificationType"));
        full.pause().resume();
        // Waits past the one-second delay of a notice, so a repeated notice after the resume would
        // have been started by now.
        Thread.sleep(1500);
        assertNull(nextNotice(full.get()));
    }

    /** The next storage notice the menu opened, if any. */
    private static IntentForResult nextNotice(Activity menu) {
        idle();
        // Drains the list of activities started for a result, skipping other screens, until a
        // NotificationActivity start turns up.
        for (IntentForResult next; (next = shadowOf(menu).getNextStartedActivityForResult()) != null; ) {
            if (next.intent.getComponent().getClassName().equals(NotificationActivity.class.getName())) {
                return next;
            }
        }
        return null;
    }

    /** The storage notice the menu opens after a second. */
    private static IntentForResult notice(final Activity menu, int requestCode) throws Exception {
        // A one-slot array lets the lambda keep the notice it found.
        final IntentForResult[] notice = new IntentForResult[1];
        await("notice", () -> (notice[0] = nextNotice(menu)) != null);
        // The request code tells the no-card notice (1120) from the full-card one (1121).
        assertEquals(requestCode, notice[0].requestCode);
        return notice[0];
    }
}
