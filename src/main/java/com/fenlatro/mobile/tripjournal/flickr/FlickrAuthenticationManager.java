/*
 * Logs in to Flickr and reports whether a Flickr token is stored. login either opens the login
 * activity and returns no client, or rebuilds the session from the saved token and wraps it in a
 * FlickrClient. logout and isLoggedIn act only on the stored Flickr account record.
 */
package com.fenlatro.mobile.tripjournal.flickr;

import android.content.Context;
import android.content.Intent;

import com.aetrion.flickr.Flickr;
import com.aetrion.flickr.REST;
import com.aetrion.flickr.RequestContext;
import com.aetrion.flickr.auth.Auth;
import com.fenlatro.mobile.tripjournal.exporter.AccountStorage;
import com.fenlatro.mobile.tripjournal.exporter.AuthenticationException;
import com.fenlatro.mobile.tripjournal.exporter.AuthenticationManager;
import com.fenlatro.mobile.tripjournal.exporter.ExportType;
import com.fenlatro.mobile.tripjournallite.R;

import java.io.IOException;

public class FlickrAuthenticationManager implements AuthenticationManager<FlickrClient> {

    @Override
    public FlickrClient login(Context context, boolean forceLogin) throws Exception {
        try {
            Flickr f = new Flickr(context.getString(R.string.Flickr_export_api_key),
                    context.getString(R.string.Flickr_export_secret_key), new REST());
            FlickrClient client = null;
            // With forceLogin the caller gets null; a client comes only from a later call made
            // without forceLogin.
            if (forceLogin) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setClass(context, FlickrLoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } else {
                Auth auth = getSavedAuth(f, context);
                if (auth == null) {
                    throw new AuthenticationException("Session expired. Please log out and log in again.");
                }
                f.setAuth(auth);
                // The auth goes both on the Flickr instance and on the library's request context
                // used by later calls.
                RequestContext.getRequestContext().setAuth(auth);
                client = new FlickrClient(f);
            }
            return client;
        } catch (Exception e) {
            throw new IOException(context.getString(R.string.Internet_connection_problem));
        }
    }

    private Auth getSavedAuth(Flickr f, Context context) throws Exception {
        Auth auth = null;
        String token = new AccountStorage(context).getAccount(ExportType.FLICKR).getAuthenticationToken();
        // No stored token yields null without a network call; otherwise Flickr checks the token.
        if (token != null) {
            auth = f.getAuthInterface().checkToken(token);
        }
        return auth;
    }

    @Override
    public void logout(Context context) {
        new AccountStorage(context).delete(ExportType.FLICKR);
    }

    @Override
    public boolean isLoggedIn(Context context) {
        return new AccountStorage(context).getAccount(ExportType.FLICKR).getAuthenticationToken() != null;
    }
}
