/*
 * Manages the Twitter login state kept in AccountStorage. Being logged in means only that the
 * stored Twitter account has a non-null authentication token, and logout deletes that account.
 * login creates a Twitter client, then authorize fails with the invalid-login message when no
 * token is stored. Otherwise it configures the client with the stored token, secret and user id
 * and with the consumer key and secret from resources, then asks the service to verify the
 * credentials and passes on any failure.
 */
package com.fenlatro.mobile.tripjournal.twitter;

import android.content.Context;

import com.fenlatro.mobile.tripjournal.exporter.Account;
import com.fenlatro.mobile.tripjournal.exporter.AccountStorage;
import com.fenlatro.mobile.tripjournal.exporter.ExportType;
import com.fenlatro.mobile.tripjournallite.R;
import com.teldalia.Twitter;
import com.teldalia.TwitterException;

public class TwitterAuthenticationManager {
	
	private static final String TAG = "TwitterAuthenticationManager";
	private Twitter twitter;
	private static TwitterAuthenticationManager authenticationManager;
	
	/**
	 * Returns the stored instance when one is set, otherwise a new one; isLoggedIn and logout read
	 * only storage, so any instance gives the same result.
	 */
	public static TwitterAuthenticationManager getInstance() {
		return authenticationManager == null ? new TwitterAuthenticationManager() : authenticationManager;
	}

	public void login(Context c, String username, String password) throws Exception {
		twitter = new Twitter();
		authorize(c, username, password);
	}
	
	private void authorize(Context c, String username, String password) throws Exception {


		if (!isLoggedIn(c)) {
			throw new TwitterException(c.getString(R.string.Invalid_login_message));
		}
		
		Account twitterAccount = new AccountStorage(c).getAccount(ExportType.TWITTER);
		twitter.setOAuthAccessToken(twitterAccount.getAuthenticationToken(), twitterAccount.getSecretKey());
		twitter.setUserId(twitterAccount.getUserId());
		twitter.setOAuthConsumer(c.getString(R.string.Twitter_application_consumer_key), c.getString(R.string.Twitter_application_consumer_secret));
		try {
			twitter.verifyCredentials();
		} catch (Exception e) {
			throw e;
		}
	}

	public void logout(Context c) throws TwitterException {
		AccountStorage accountStorage = new AccountStorage(c);

		accountStorage.delete(ExportType.TWITTER);
	}
	
	public boolean isLoggedIn(Context c) {

		return new AccountStorage(c).getAccount(ExportType.TWITTER).getAuthenticationToken() == null ? false : true;
	}
}
