/*
 * Drives TweetEditorActivity the way a user reaches it: a saved trip opens TripExportActivity, its
 * tweet-my-location button records the editor's intent, and that intent builds the editor. setUp
 * clears the export database, starts the local web services and stores a signed-in Twitter account
 * for "traveller". Each test sets GPS and network provider state before open(), because the editor
 * is set up inside open(). The first test feeds a location and follows the built text, the
 * 140-character counter, the location check box and the send button. The second test runs with
 * every provider off and then signs out.
 */
package com.fenlatro.mobile.tripjournal.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.fenlatro.mobile.tripjournal.common.ErrorMessageActivity;
import com.fenlatro.mobile.tripjournal.exporter.Account;
import com.fenlatro.mobile.tripjournal.exporter.AccountStorage;
import com.fenlatro.mobile.tripjournal.exporter.ExportFixture;
import com.fenlatro.mobile.tripjournal.exporter.ExportType;
import com.fenlatro.mobile.tripjournal.model.Trip;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.persistence.sql.ExportDatabase;
import com.fenlatro.mobile.tripjournal.trip.TripExportActivity;
import com.fenlatro.mobile.tripjournallite.R;

import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;


/**
 * The location tweet, opened from the trip export screen: the message built and shortened, the
 * counter, the my-location check box, sending, and the editor without a location.
 */
@RunWith(RobolectricTestRunner.class)
public class TweetEditorActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private LocationManager locations;
    private TweetEditorActivity editor;

    @Before
    public void setUp() throws Exception {
        // Starts each test from an empty export database, so the trip saved in open() is the only
        // one this test created.
        ExportDatabase.reset();
        Host.startWebServices();
        // signed in: TwitterAuth stores the granted token with the user's name
        new AccountStorage(app).save(new Account("traveller", "7", null, "token", null, "secret", null),
                ExportType.TWITTER);
        // Tests enable or disable providers on this manager's shadow before calling open().
        locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Opens the editor as the tweet button of the open trip's export screen does. */
    private void open() {
        Trip trip = new Trip();
        trip.setName("Lakes");
        trip.setStartDate(new Date(1000));
        // The trip is saved first so that the export screen can load it through its TRIP_ID extra.
        int tripId = PersistenceClient.getDaoFactory().getTripDao().saveTrip(trip).getId();
        TripExportActivity export = Robolectric.buildActivity(TripExportActivity.class,
                new Intent(app, TripExportActivity.class).putExtra("TRIP_ID", tripId)).setup().get();
        // Robolectric records the started editor intent on the export screen's shadow instead of
        // launching it, and the next line builds the editor from that recorded intent.
        export.findViewById(R.id.tweet_my_location_button).performClick();
        editor = Robolectric.buildActivity(TweetEditorActivity.class, shadowOf(export).getNextStartedActivity())
                .setup().get();
    }

    private TextView view(int id) {
        return (TextView) editor.findViewById(id);
    }

    private String counter() {
        // Idles the main looper before the read, so any counter update still queued is applied
        // first.
        shadowOf(Looper.getMainLooper()).idle();
        return view(R.id.Tweet_remaining_chars_count).getText().toString();
    }

    private String text() {
        return view(R.id.Twitter_message_editText).getText().toString();
    }

    @Test
    public void locationTweetIsBuiltEditedAndSent() throws Exception {
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        open();
        // Until a location arrives, the send button stays disabled.
        assertFalse(view(R.id.Send_twitter_message_button).isEnabled());
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.8566);
        here.setLongitude(2.3522);
        shadowOf(locations).simulateLocation(here);
        // Waits for the message field to become visible, which shows that the built message has
        // been placed in it.
        ExportFixture.waitFor(() -> view(R.id.Twitter_message_editText).getVisibility() == View.VISIBLE);

        // no address from the geocoder: the coordinates name the place
        String built = text();
        // The built message is the text, a space, a 20-character bit.ly link and a trailing space.
        assertTrue(built, built.matches("I am in 48\\.85660 \u00b0 N, 2\\.35220 \u00b0 E http://bit\\.ly/\\w{6} "));
        String shortUrl = built.substring(built.indexOf("http://"), built.length() - 1);
        // The counter shows 140 minus the length, padded to three digits. Here the length is 34
        // for the text, 20 for the link and 1 for the final space, so 140 - 55 = 85 and the
        // counter reads 085.
        assertEquals(String.format("%03d", 140 - built.length()), counter());
        CheckBox myLocation = (CheckBox) editor.findViewById(R.id.tweet_my_location_checkbox);
        assertTrue(myLocation.isChecked());
        assertEquals(app.getString(R.string.Logged_in_user, "traveller"), view(R.id.logged_in_twitter_user).getText()
                .toString());

        myLocation.performClick();
        // Unchecking the box removes the link and its trailing space but keeps the space after the
        // text.
        assertEquals("I am in 48.85660 \u00b0 N, 2.35220 \u00b0 E ", text());
        // The remaining text is 34 characters long, so 140 - 34 = 106.
        assertEquals("106", counter());
        // a long text is cut to 118 characters before the link
        StringBuilder longText = new StringBuilder();
        // Appending five-character words until the length reaches 130 stops at exactly 130
        // characters, which is 26 words.
        while (longText.length() < 130) {
            longText.append("lake ");
        }
        view(R.id.Twitter_message_editText).setText(longText);
        myLocation.performClick();
        // Rechecking the box keeps the first 118 characters and appends a space, the same short
        // link and a space. That gives 118 + 1 + 20 + 1 = 140, so the counter reads 000.
        assertEquals(longText.substring(0, 118) + " " + shortUrl + " ", text());
        assertEquals("000", counter());

        editor.findViewById(R.id.Send_twitter_message_button).performClick();
        Intent sent = shadowOf(editor).getNextStartedActivity();
        assertEquals(TwitterProgressActivity.class.getName(), sent.getComponent().getClassName());
        // Sending starts TwitterProgressActivity and passes the message exactly as it stands in
        // the field, in the TWEET_MESSAGE extra.
        assertEquals(text(), sent.getStringExtra("TWEET_MESSAGE"));

        // A message made only of spaces is refused.
        view(R.id.Twitter_message_editText).setText("   ");
        editor.findViewById(R.id.Send_twitter_message_button).performClick();
        Intent refused = shadowOf(editor).getNextStartedActivity();
        assertEquals(ErrorMessageActivity.class.getName(), refused.getComponent().getClassName());
        assertEquals(R.string.Tweet_not_valid, refused.getIntExtra(ErrorMessageActivity.MESSAGE_KEY, 0));
        // The default passed here is true, so this assertion also fails if the called_from_twitter
        // extra is missing entirely.
        assertFalse(refused.getBooleanExtra("called_from_twitter", true));
    }

    @Test
    public void withoutLocationTheTweetIsWrittenByHandAndLogoutDisablesSending() throws Exception {
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With both GPS and network off, no location can be found.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        open();
        // The no_location_text view appearing marks the end of the location attempt.
        ExportFixture.waitFor(() -> view(R.id.no_location_text).getVisibility() == View.VISIBLE);
        assertEquals("", text());
        assertEquals("140", counter());
        assertFalse(((CheckBox) editor.findViewById(R.id.tweet_my_location_checkbox)).isChecked());
        // Sending is enabled without a location, unlike the first test, where it stays disabled
        // while waiting for one.
        assertTrue(view(R.id.Send_twitter_message_button).isEnabled());

        // While an account is stored, this button signs out. Afterwards it shows the login label,
        // and sending is disabled again.
        editor.findViewById(R.id.Twitter_login_button).performClick();
        assertFalse(TwitterAuthenticationManager.getInstance().isLoggedIn(app));
        assertFalse(view(R.id.Send_twitter_message_button).isEnabled());
        assertEquals(app.getString(R.string.Settings_popup_login_button_text),
                view(R.id.Twitter_login_button).getText().toString());
    }
}
