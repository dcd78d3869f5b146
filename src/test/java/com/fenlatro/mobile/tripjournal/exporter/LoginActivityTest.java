/*
 * Drives the sign-in form for Picasa and then YouTube with the same steps. For each service, the
 * manager's interactive login returns null and starts the login screen, and the test builds the
 * activity from that intent. A wrong password must show the invalid-login text and leave the form
 * usable. The right one must finish the screen and store an account with a token.
 */
package com.fenlatro.mobile.tripjournal.exporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fenlatro.mobile.tripjournal.picasa.PicasaAuthenticationManager;
import com.fenlatro.mobile.tripjournal.videoexporter.youtube.YoutubeAuthenticationManager;
import com.fenlatro.mobile.tripjournallite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.Host;

/**
 * Sign-in to Picasa and YouTube through the login form, against the Google ClientLogin stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void aListedGoogleAccountSignsInAndOthersAreRefused() throws Exception {
        Host.startWebServices();
        Application app = RuntimeEnvironment.getApplication();
        // The managers and types arrays are paired by index.
        AuthenticationManager<?>[] managers = {new PicasaAuthenticationManager(), new YoutubeAuthenticationManager()};
        ExportType[] types = {ExportType.PICASA, ExportType.YOUTUBE};
        for (int i = 0; i < 2; i++) {
            assertNull(managers[i].login(app, true));
            Intent intent = shadowOf(app).getNextStartedActivity();
            final LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
            final EditText user = (EditText) activity.findViewById(R.id.userName_editText);
            EditText password = (EditText) activity.findViewById(R.id.password_editText);
            final TextView error = (TextView) activity.findViewById(R.id.invalidLogin_text);

            user.setText("traveller@example.com");
            password.setText("wrong");
            activity.findViewById(R.id.login_button).performClick();
            // The click's result arrives later, so the test polls for it through
            // ExportFixture.waitFor.
            ExportFixture.waitFor(() -> error.getVisibility() == View.VISIBLE);
            assertEquals(activity.getString(R.string.Invalid_login_message), error.getText().toString());
            assertTrue(user.isEnabled());
            assertNotEquals(InputType.TYPE_NULL, user.getInputType());
            // The password's input type carries variation flags, so only its class bits are
            // compared with TYPE_NULL.
            assertNotEquals(InputType.TYPE_NULL, password.getInputType() & InputType.TYPE_MASK_CLASS);
            assertTrue(!managers[i].isLoggedIn(app));

            password.setText("secret-pass");
            activity.findViewById(R.id.login_button).performClick();
            // A finishing screen marks the accepted sign-in. The account is then read back under
            // the matching export type, and a non-interactive login must now return non-null.
            ExportFixture.waitFor(() -> activity.isFinishing());
            Account account = new AccountStorage(app).getAccount(types[i]);
            assertEquals("traveller@example.com", account.getUserName());
            assertNotNull(account.getAuthenticationToken());
            assertNotNull(managers[i].login(app, false));
        }
    }
}
