/*
 * Obtains a Google ClientLogin authentication token by posting the account credentials as a
 * URL-encoded form to the ClientLogin endpoint. getAuthenticationTokenPicasa fixes the service to
 * PICASA_SERVICE, and getAuthenticationToken works for any service name. A 200 reply yields the
 * token text, a 403 yields ForbiddenAccessException, and every other status yields GDataException;
 * both exceptions carry the status code.
 */
package com.fenlatro.mobile.tripjournal.picasa.client;

import com.fenlatro.mobile.tripjournal.common.LoggingUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class GoogleClientLogin {
	public static final String TAG = "GoogleClientLogin";
	public static final String GOOGLE_ACOUNT_URL = "https://www.google.com/accounts/ClientLogin";
	public static final String PICASA_SERVICE = "lh2";
	public static final String APPLICATION = "iQuest-tripjournal-1.0";
	public static final int FORBIDDEN = HttpStatus.SC_FORBIDDEN;
	public static final int STATUS_CODE_OK = HttpStatus.SC_OK;
	public static final String AUTH = "Auth=";

	/**
	 * Authenticate user
	 */
	public String getAuthenticationTokenPicasa(final String userName, final String password) throws Exception {
		return getAuthenticationToken(userName, password, PICASA_SERVICE);
	}

	/**
	 * A new DefaultHttpClient is built for each call and shut down before the call returns, so no
	 * connection state is kept between logins.
	 */
	public String getAuthenticationToken(final String userName, final String password, final String service) throws Exception {
		String authenticationToken = null;
		final HttpClient httpclient = new DefaultHttpClient();
		final List<NameValuePair> formParams = new ArrayList<NameValuePair>();
		// The form sends the account type, email, password, service name and APPLICATION as the
		// source, encoded as UTF-8.
		formParams.add(new BasicNameValuePair("accountType", "GOOGLE"));
		formParams.add(new BasicNameValuePair("Email", userName));
		formParams.add(new BasicNameValuePair("Passwd", password));
		formParams.add(new BasicNameValuePair("service", service));
		formParams.add(new BasicNameValuePair("source", APPLICATION));
		final HttpPost httpPost = new HttpPost(GOOGLE_ACOUNT_URL);
		httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
		httpPost.setEntity(new UrlEncodedFormEntity(formParams, "UTF-8"));
		HttpResponse res = null;
		try {
			res = httpclient.execute(httpPost);
			final StatusLine status = res.getStatusLine();
			LoggingUtil.d(TAG, "Status code:" + status.getStatusCode() + " - Reason Phrase: " + status.getReasonPhrase());
			if (status.getStatusCode() == STATUS_CODE_OK) {
				final InputStream is = res.getEntity().getContent();
				final String strResponse = convertStreamToString(is);
				LoggingUtil.d(TAG, "Authentication response received");
				// convertStreamToString joins lines without separators, so the token is everything
				// after the first "Auth=" up to the end of the body; for example, a body ending in
				// "Auth=abc" gives "abc".
				authenticationToken = strResponse.substring(strResponse.indexOf(AUTH) + AUTH.length());
			} else if (status.getStatusCode() == FORBIDDEN) {
				throw new ForbiddenAccessException("Status code:" + status.getStatusCode() + " - Reason Phrase: " + status.getReasonPhrase(), status.getStatusCode());
			} else {
				throw new GDataException("Status code:" + status.getStatusCode() + " - Reason Phrase: " + status.getReasonPhrase(), status.getStatusCode());
			}
		} finally {
			// Runs on every path, including after the token was read, so the connection is always
			// released and the client shut down.
			if (res != null && res.getEntity() != null) {
				try {
					res.getEntity().consumeContent();
				} catch (final IOException e) {
					LoggingUtil.e(TAG, e.getMessage(), e);
				}
			}
			httpclient.getConnectionManager().shutdown();
		}
		return authenticationToken;
	}

	/**
	 * Parse Http response.
	 */
	private String convertStreamToString(final InputStream is) throws IOException {
		// The reader uses the platform default charset, and readLine drops the line terminators.
		final BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		final StringBuilder sb = new StringBuilder();
		String line = null;
		while ((line = reader.readLine()) != null) {
			sb.append(line);
		}
		return sb.toString();
	}

}
