/*
 * Decides whether a YouTube account is usable and creates a YoutubeClient for uploads, based on
 * the token kept in AccountStorage under the YouTube export type. A forced login only opens the
 * login screen and returns no client. Otherwise a stored token is required, and a new client is
 * returned that reads the token itself when it uploads. Logout deletes the stored YouTube account.
 */
package com.fenlatro.mobile.tripjournal.videoexporter.youtube;

import android.content.Context;
import android.content.Intent;

import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.exporter.Account;
import com.fenlatro.mobile.tripjournal.exporter.AccountStorage;
import com.fenlatro.mobile.tripjournal.exporter.AuthenticationException;
import com.fenlatro.mobile.tripjournal.exporter.AuthenticationManager;
import com.fenlatro.mobile.tripjournal.exporter.ExportType;
import com.fenlatro.mobile.tripjournal.exporter.LoginActivity;

public class YoutubeAuthenticationManager implements AuthenticationManager<YoutubeClient> {

    /**
     * Being logged in means the stored YouTube account carries a non-null authentication token.
     */
    public boolean isLoggedIn(final Context context) {
        final AccountStorage accountStorage = new AccountStorage(context);

        return accountStorage.getAccount(ExportType.YOUTUBE).getAuthenticationToken() != null;
    }

    @Override
    public void logout(Context context) {
        final AccountStorage accountStorage = new AccountStorage(context);
        accountStorage.delete(ExportType.YOUTUBE);
    }

    public YoutubeClient login(final Context context, final boolean forceLogin) throws AuthenticationException {
        YoutubeClient youtubeUploadClient = null;

        // FLAG_ACTIVITY_NEW_TASK lets the login screen start from a context that is not an
        // activity, and the login type string tells LoginActivity which service to sign in to.
        // This branch returns null, so callers get no client after a forced login.
        if (forceLogin) {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClass(context, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("login_type", ExportType.YOUTUBE.toString());
            context.startActivity(intent);
        } else {
            final AccountStorage accountStorage = new AccountStorage(context);
            final Account youtubeAccount = accountStorage.getAccount(ExportType.YOUTUBE);

            String authenticationToken = youtubeAccount.getAuthenticationToken();

            // Only whether a token exists is logged, never its value.
            LoggingUtil.d("YoutubeAuthenticationManager", "Authentication token present: " + (authenticationToken != null));

            if (authenticationToken == null) {
                throw new AuthenticationException("Session expired. Please log out and log in again.");
            }

            // The token itself is not handed over; YoutubeClient reads it from AccountStorage on
            // each upload.
            youtubeUploadClient = new YoutubeClient();
        }

        return youtubeUploadClient;
    }
}
