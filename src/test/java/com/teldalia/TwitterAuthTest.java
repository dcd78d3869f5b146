/*
 * Checks sign-in to Twitter through the TwitterAuth screen, and sign-out. The answer helper opens
 * the screen and waits for its browser to load the authentication page. It then sends the
 * browser's client a callback URL that carries the page's oauth_token and either a denial or a
 * verifier, and waits for the screen to finish. The test clears the stored Twitter account and
 * runs a denial and then an approval through answer. It then checks the manager's logged-in state
 * after each step and again after logout.
 */
package com.teldalia;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.webkit.WebView;

import com.fenlatro.mobile.tripjournal.exporter.AccountStorage;
import com.fenlatro.mobile.tripjournal.exporter.ExportFixture;
import com.fenlatro.mobile.tripjournal.exporter.ExportType;
import com.fenlatro.mobile.tripjournal.twitter.TwitterAuthenticationManager;
import com.fenlatro.mobile.tripjournallite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Sign-in to Twitter through the OAuth pages of TwitterAuth, and sign-out.
 */
@RunWith(RobolectricTestRunner.class)
public class TwitterAuthTest {

    /**
     * Opens the sign-in screen, waits for the authentication page and lets the browser reach the
     * callback as the page does when the user answers.
     */
    private TwitterAuth answer(String answer) throws Exception {
        final TwitterAuth activity = Robolectric.buildActivity(TwitterAuth.class).setup().get();
        final WebView browser = (WebView) activity.findViewById(R.id.browser);
        // getLastLoadedUrl stays null until the screen has handed the browser its page, so the
        // test waits for that first.
        ExportFixture.waitFor(() -> shadowOf(browser).getLastLoadedUrl() != null);
        String page = shadowOf(browser).getLastLoadedUrl();
        assertTrue(page, page.endsWith("&force_login=true"));
        // The callback must carry the same request token the page was opened with, so it is read
        // back from the loaded URL.
        String token = Uri.parse(page).getQueryParameter("oauth_token");
        // A true result means the client handled the callback itself instead of letting the
        // browser load it.
        assertTrue(shadowOf(browser).getWebViewClient().shouldOverrideUrlLoading(browser,
                "http://callback.example/success?oauth_token=" + token + answer));
        // The screen finishes once it has handled the answer, so isLoggedIn is only checked after
        // this.
        ExportFixture.waitFor(() -> activity.isFinishing());
        return activity;
    }

    @Test
    public void signsInWithTheGrantedTokenAndSignsOut() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TwitterAuthenticationManager manager = TwitterAuthenticationManager.getInstance();
        // Removes any account left by an earlier run, so the denied answer starts from a
        // signed-out state.
        new AccountStorage(app).delete(ExportType.TWITTER);

        answer("&denied=true");
        assertFalse(manager.isLoggedIn(app));

        answer("&oauth_verifier=approved");
        assertTrue(manager.isLoggedIn(app));
        // signs in again with the stored token, which the service must accept
        manager.login(app, null, null);

        manager.logout(app);
        assertFalse(manager.isLoggedIn(app));
        // Logout must also drop the stored secret, not only make isLoggedIn false.
        assertNull(new AccountStorage(app).getAccount(ExportType.TWITTER).getSecretKey());
    }
}
