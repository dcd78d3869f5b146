/*
 * Keeps Picasa login state in AccountStorage under ExportType.PICASA. login either starts
 * LoginActivity for an interactive login or builds a PicasaClient from the stored authentication
 * token and user name. logout deletes that stored account, and isLoggedIn reports whether a token
 * is stored.
 */
package com.fenlatro.mobile.tripjournal.picasa;

import android.content.Context;
import android.content.Intent;

import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.exporter.Account;
import com.fenlatro.mobile.tripjournal.exporter.AccountStorage;
import com.fenlatro.mobile.tripjournal.exporter.AuthenticationException;
import com.fenlatro.mobile.tripjournal.exporter.AuthenticationManager;
import com.fenlatro.mobile.tripjournal.exporter.ExportType;
import com.fenlatro.mobile.tripjournal.exporter.LoginActivity;
import com.fenlatro.mobile.tripjournal.picasa.client.PicasaClient;

/**
 * Picasa authentication manager responsible for authentication.
 */
public class PicasaAuthenticationManager implements AuthenticationManager<PicasaClient> {

	private static final String TAG = "PicasaAuthenticationManager";

	/** {@inheritDoc} */
	@Override
	public PicasaClient login(final Context context, final boolean forceLogin) throws AuthenticationException {
		PicasaClient picasaClient = null;
		// A forced login only launches the login screen and returns null, so callers get no client
		// from this call and must call login again afterwards without forcing.
		if (forceLogin) {
			final Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClass(context, LoginActivity.class);
			// NEW_TASK is required because the given context need not be an Activity, and starting
			// an activity from a non-activity context fails without it.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The export type's name is handed to LoginActivity as the login_type extra.
			intent.putExtra("login_type", ExportType.PICASA.toString());
			context.startActivity(intent);
		} else {
			final AccountStorage accountStorage = new AccountStorage(context);
			final Account account = accountStorage.getAccount(ExportType.PICASA);
			final String authenticationToken = account.getAuthenticationToken();
			LoggingUtil.d(TAG, "Authentication token present: " + (authenticationToken != null));
			// A missing token is reported as an expired session rather than producing a client
			// that cannot authenticate.
			if (authenticationToken == null) {
				throw new AuthenticationException("Session expired. Please log out and log in again.");
			}
			picasaClient = new PicasaClient(authenticationToken, account.getUserName());
		}
		return picasaClient;
	}

	/** {@inheritDoc} */
	@Override
	public void logout(final Context context) {
		final AccountStorage accountStorage = new AccountStorage(context);
		accountStorage.delete(ExportType.PICASA);
	}

	/** {@inheritDoc} */
	@Override
	public boolean isLoggedIn(final Context context) {
		final AccountStorage accountStorage = new AccountStorage(context);
		final Account account = accountStorage.getAccount(ExportType.PICASA);
		// Only the presence of a token is checked; its validity is not tested against the server.
		return (account.getAuthenticationToken() != null);
	}
}
