/*
 * Starts TwitterProgressActivity with a TWEET_MESSAGE extra and reads its done message once the OK
 * button appears. The Twitter account is obtained through the Twitter client's OAuth request-token
 * and access-token calls against the local services, then stored with AccountStorage. That
 * account's timeline then shows what was actually posted. The test covers a successful post, a
 * cancel during the token check, and a stored token the service rejects, and after each failed
 * case checks that the timeline still holds only the first tweet.
 */
package com.fenlatro.mobile.tripjournal.twitter;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.fenlatro.mobile.tripjournal.exporter.Account;
import com.fenlatro.mobile.tripjournal.exporter.AccountStorage;
import com.fenlatro.mobile.tripjournal.exporter.ExportFixture;
import com.fenlatro.mobile.tripjournal.exporter.ExportType;
import com.fenlatro.mobile.tripjournallite.R;
import com.teldalia.Twitter;
import com.teldalia.http.AccessToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Sending a tweet with the stored Twitter account.
 */
@RunWith(RobolectricTestRunner.class)
public class TwitterProgressActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private String send(String text) throws Exception {
        Intent intent = new Intent(app, TwitterProgressActivity.class).putExtra("TWEET_MESSAGE", text);
        TwitterProgressActivity activity = Robolectric.buildActivity(TwitterProgressActivity.class, intent).setup().get();
        final View ok = activity.findViewById(R.id.kmz_export_ok_button);
        // The OK button appears at the end of a run whatever its outcome, so the helper returns
        // the done message for success, cancel and error alike.
        ExportFixture.waitFor(() -> ok.getVisibility() == View.VISIBLE);
        return ((TextView) activity.findViewById(R.id.kmz_export_done_message)).getText().toString();
    }

    @Test
    public void theTweetReachesTwitterAndARefusedTokenShowsTheError() throws Exception {
        // signed in as TwitterAuth does it
        Twitter twitter = new Twitter();
        twitter.setOAuthConsumer(app.getString(R.string.Twitter_application_consumer_key),
                app.getString(R.string.Twitter_application_consumer_secret));
        AccessToken token = twitter.getOAuthAccessToken(twitter.getOAuthRequestToken("http://callback.example/success"), "v");
        // The screen name, user id, token and secret fill the same Account positions that the
        // editor test uses.
        new AccountStorage(app).save(new Account(token.getScreenName(), token.getUserId() + "", null, token.getToken(),
                null, token.getTokenSecret(), null), ExportType.TWITTER);

        assertEquals(app.getString(R.string.TweetProgress_success), send("At the lake #trip"));
        twitter.setOAuthAccessToken(token.getToken(), token.getTokenSecret());
        // Reading the timeline with the same token shows the posted text as the newest entry.
        assertEquals("At the lake #trip", twitter.getUserTimeline().get(0).getText());

        // Cancel pressed while the stored token is being checked: the popup ends canceled, nothing is sent
        Intent intent = new Intent(app, TwitterProgressActivity.class).putExtra("TWEET_MESSAGE", "Canceled on the way");
        TwitterProgressActivity activity;
        // The cancel click happens inside a block synchronized on Twitter.class, so no other code
        // locking that class can proceed until the click is done.
        synchronized (Twitter.class) {
            activity = Robolectric.buildActivity(TwitterProgressActivity.class, intent).setup().get();
            final TextView action = (TextView) activity.findViewById(R.id.kmz_export_action_name);
            ExportFixture.waitFor(() -> "Connecting...".equals(action.getText().toString()));
            activity.findViewById(R.id.kmz_export_cancel_button).performClick();
        }
        final View ok = activity.findViewById(R.id.kmz_export_ok_button);
        ExportFixture.waitFor(() -> ok.getVisibility() == View.VISIBLE);
        // A canceled run ends with the canceled message rather than success or error.
        assertEquals(app.getString(R.string.EmailProgress_canceled),
                ((TextView) activity.findViewById(R.id.kmz_export_done_message)).getText().toString());
        // The timeline still holds only the first tweet, so the canceled message was never posted.
        assertEquals(1, twitter.getUserTimeline().size());

        new AccountStorage(app).save(new Account("someone", "7", null, "forged", null, "guess", null), ExportType.TWITTER);
        // An access token the service does not accept produces Invalid_login_message, and nothing
        // is posted.
        assertEquals(app.getString(R.string.Invalid_login_message), send("Not to be sent"));
        assertEquals(1, twitter.getUserTimeline().size());
    }
}
