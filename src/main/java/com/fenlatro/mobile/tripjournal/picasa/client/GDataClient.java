/*
 * Sends authenticated HTTP requests to Google Data servers through one HttpClient per instance,
 * created when the object is constructed. GET feed requests go through createAndExecuteMethod,
 * which adds gzip and GoogleLogin headers, follows 302 redirects itself, and returns the decoded
 * body of a 2xx response; any other outcome becomes a GDataException carrying the status code and
 * the response text. postRequest sends an Atom XML body without redirect handling and accepts only
 * 200 or 201. All failures reach callers as the unchecked GDataException.
 */
package com.fenlatro.mobile.tripjournal.picasa.client;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.fenlatro.mobile.tripjournal.common.LoggingUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Handles HTTP communication with the Google Data servers.
 */
public class GDataClient {
	public static final String TAG = "PicasaClient";
	private static final boolean DEBUG = false;
	private static final boolean LOCAL_LOGV = DEBUG;

	/**
	 * Maximum number of times to follow 302 redirects.
	 */
	private static final int MAX_REDIRECTS = 10;
	/**
	 * Built during field initialisation, before the constructor body runs; its pooled thread-safe
	 * connection manager lets several requests share this one client.
	 */
	private final HttpClient httpClient = createHttpClient();
	/**
	 * Sent as a GoogleLogin Authorization header; the GET path leaves the header out when the
	 * token is null or empty.
	 */
	private String authenticationToken;

	/**
	 * Interface for request creators. An HttpUriRequest is what gets created
	 * and executed, allowing method execution to be abstracted in the method
	 * createAndExecuteMethod.
	 * 
	 */
	private interface HttpRequestCreator {

		/**
		 * Creates an HttpUriRequest to be executed.
		 * 
		 * @param uri The URI to use.
		 * @return The newly-created request object.
		 */
		public HttpUriRequest createRequest(final URI uri);
	}

	/**
	 * Creates a new HttpClient instance with the appropriate parameters set.
	 */
	private HttpClient createHttpClient() {
		final String userAgent = "iQuest-tripjournal-1.0 (" + Build.DEVICE + " " + Build.ID + ")";
		// Disable connection staleness check.
		final HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setStaleCheckingEnabled(params, false);
		// Connection and read timeouts are both 20 * 1000 ms, which is 20 seconds.
		HttpConnectionParams.setConnectionTimeout(params, 20 * 1000);
		HttpConnectionParams.setSoTimeout(params, 20 * 1000);
		HttpConnectionParams.setSocketBufferSize(params, 8192);

		// Don't handle redirects -- return them to the caller.
		HttpClientParams.setRedirecting(params, false);
		// Because redirects were switched off just above, a 302 reaches createAndExecuteMethod,
		// whose loop follows it.
		HttpProtocolParams.setUserAgent(params, userAgent);
		final SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

		// A thread-safe pooled manager is used so the shared client can serve concurrent calls;
		// each response entity must be consumed to return its connection to the pool.
		final ClientConnectionManager clientManager = new ThreadSafeClientConnManager(params, schemeRegistry);
		return new DefaultHttpClient(clientManager, params);
	}

	public GDataClient(final String authenticationToken) {
		this.authenticationToken = authenticationToken;
	}

	/**
	 * Executes an HTTP request.
	 * 
	 * @param creator Creator that provides the request object.
	 * @param targetUrl URL for the request being executed.
	 * @param auth Auth token for the request
	 * @return The content stream of the HTTP response.
	 */
	private InputStream createAndExecuteMethod(final HttpRequestCreator creator, final String targetUrl, final String auth) throws IOException {
		int responseCode = 500;
		HttpResponse resp = null;
		URI targetUri;

		// A malformed URL is reported as GDataException, not as a checked exception.
		try {
			targetUri = new URI(targetUrl);
		} catch (final URISyntaxException use) {
			LoggingUtil.d(TAG, "Unable to parse " + targetUrl + " as URI.", use);
			throw new GDataException("Unable to parse " + targetUrl + " as URI: " + use.getMessage());
		}

		// Each pass builds a fresh request for the current URI, so at most MAX_REDIRECTS (10)
		// requests are sent; after ten 302 replies in a row the loop ends and the error path below
		// reports status 302.
		for (int triesLeft = MAX_REDIRECTS; triesLeft > 0; triesLeft--) {
			final HttpUriRequest request = creator.createRequest(targetUri);
			modifyRequestToAcceptGzipResponse(request);
			// The Authorization header is added only for a non-empty token, so a request without a
			// token goes out unauthenticated.
			if (!TextUtils.isEmpty(auth)) {
				request.addHeader("Authorization", "GoogleLogin auth=" + auth);
			}
			if (Log.isLoggable(TAG, Log.DEBUG)) {
				LoggingUtil.d(TAG, "Executing " + request.getRequestLine().toString());
			}

			try {
				resp = httpClient.execute(request);
			} catch (final IOException ioe) {
				throw new GDataException(ioe.getMessage(), ioe);
			}

			final StatusLine status = resp.getStatusLine();
			if (status == null) {
				LoggingUtil.w(TAG, "StatusLine is null.");
				throw new NullPointerException("StatusLine is null -- should not happen.");
			}

			if (Log.isLoggable(TAG, Log.DEBUG)) {
				LoggingUtil.d(TAG, resp.getStatusLine().toString());
				for (final Header header : resp.getAllHeaders()) {
					LoggingUtil.d(TAG, header.getName() + ": " + header.getValue());
				}
			}

			responseCode = status.getStatusCode();

			final HttpEntity entity = resp.getEntity();
			// Only a 2xx status with a body counts as success; for example, a 204 with no entity
			// reaches the final else, leaves the loop and is thrown as an error carrying 204.
			if (responseCode >= 200 && responseCode < 300 && entity != null) {
				return getUngzippedContent(entity);
			} else if (responseCode == HttpStatus.SC_MOVED_TEMPORARILY) {
				// Consume the content so the connection can be closed.
				entity.consumeContent();

				// A 302 without a Location header ends the loop and is reported as an error with
				// status 302.
				final Header location = resp.getFirstHeader("Location");
				if (location == null) {
					if (Log.isLoggable(TAG, Log.DEBUG)) {
						LoggingUtil.d(TAG, "Redirect requested but no Location " + "specified.");
					}
					break;
				}
				if (Log.isLoggable(TAG, Log.DEBUG)) {
					LoggingUtil.d(TAG, "Following redirect to " + location.getValue());
				}
				// An unparsable Location throws at once when debug logging is enabled; otherwise
				// it breaks out, and the error path below still ends in a GDataException.
				try {
					targetUri = new URI(location.getValue());
				} catch (final URISyntaxException use) {
					if (Log.isLoggable(TAG, Log.DEBUG)) {
						LoggingUtil.d(TAG, "Unable to parse " + location.getValue() + " as URI.", use);
						throw new GDataException("Unable to parse " + location.getValue() + " as URI.");
					}
					break;
				}
			} else {
				break;
			}
		}

		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			LoggingUtil.v(TAG, "Received " + responseCode + " status code.");
		}

		// Error path: the response body is read and decoded the same way as a success so it can be
		// quoted in the exception message.
		String reason = null;
		final HttpEntity entity = resp.getEntity();
		if (resp != null && entity != null) {
			try {
				final InputStream instream = getUngzippedContent(entity);
				final ByteArrayOutputStream content = new ByteArrayOutputStream();

				// The body is copied in 8192-byte chunks until read returns -1.
				final byte[] sbuf = new byte[8192];
				int n;
				while ((n = instream.read(sbuf)) != -1) {
					content.write(sbuf, 0, n);
				}
				// Bytes are decoded with the platform default charset.
				reason = new String(content.toByteArray());
				if (Log.isLoggable(TAG, Log.VERBOSE)) {
					LoggingUtil.v(TAG, reason);
				}
			} catch (final Throwable e) {
				if (entity != null) {
					entity.consumeContent();
				}
				throw e;
			}
		}

		if (entity != null) {
			entity.consumeContent();
		}

		// For example, a 404 whose body is "Not found" yields "Received 404 status code: Not found
		// Status code 404".
		String err = "Received " + responseCode + " status code";
		if (reason != null) {
			err += ": " + reason;
		}

		// The status code is stored in the exception so callers can branch on getStatusCode.
		throw new GDataException(err + " Status code " + responseCode, responseCode);
	}

	/** Adds "Accept-Encoding: gzip" header to the given HTTP request. */
	private static void modifyRequestToAcceptGzipResponse(final HttpRequest request) {
		request.addHeader("Accept-Encoding", "gzip");
	}

	/**
	 * Checks whether the given HTTP entity was gzipped, and if it was,
	 * returns an unzipping input stream. Otherwise, just returns the response
	 * stream.
	 * 
	 * @param entity The HTTP response entity.
	 * @return an InputStream for the response contents.
	 */
	private static InputStream getUngzippedContent(final HttpEntity entity) {
		// A null content stream is returned as is, and callers must handle it; stream access
		// errors are wrapped in GDataException.
		InputStream respStream;
		try {
			respStream = entity.getContent();
			if (respStream == null) {
				return respStream;
			}
		} catch (final IllegalStateException e) {
			throw new GDataException(e.getMessage(), e);
		} catch (final IOException e) {
			throw new GDataException(e.getMessage(), e);
		}

		final Header header = entity.getContentEncoding();
		String contentEncoding = null;
		if (header != null) {
			contentEncoding = header.getValue();
		}
		if (contentEncoding == null) {
			return respStream;
		}
		// Matching uses contains, so a value such as "x-gzip" is unwrapped as well; any other
		// encoding is returned raw.
		if (contentEncoding.contains("gzip")) {
			try {
				respStream = new GZIPInputStream(respStream);
			} catch (final IOException e) {
				throw new GDataException(e.getMessage(), e);
			}
		}
		return respStream;
	}

	/**
	 * Implementation of HttpRequestCreator for GET methods.
	 * 
	 */
	private static class GetRequestCreator implements HttpRequestCreator {

		/** {@inheritDoc} */
		@Override
		public HttpUriRequest createRequest(final URI feedUri) {
			return new HttpGet(feedUri);
		}
	}

	/**
	 * Fetches a syndicated feed from the given URL.
	 * 
	 * @param targetUrl Fully-qualified URL for the feed.
	 */
	public InputStream getFeedAsStream(final String targetUrl) {
		// A null stream from a successful response is reported as "Unable to access feed." rather
		// than returned.
		InputStream is;
		try {
			is = createAndExecuteMethod(new GetRequestCreator(), targetUrl, authenticationToken);
			if (is == null) {
				throw new GDataException("Unable to access feed.");
			}
		} catch (final IOException e) {
			throw new GDataException(e.getMessage(), e);
		}
		return is;
	}

	/**
	 * Unlike the GET path, this sends no gzip header, follows no redirects, and returns the raw
	 * content stream, which holds its pooled connection until the caller reads or closes it.
	 */
	public InputStream postRequest(final String requestUrl, final String newsFeedData) {
		InputStream response = null;
		try {
			final HttpPost httpPost = new HttpPost(requestUrl);
			httpPost.setHeader("Content-Type", "application/atom+xml;charset=UTF-8");
			httpPost.setHeader("Authorization", "GoogleLogin auth=" + authenticationToken);
			final HttpEntity entity = new StringEntity(newsFeedData, "UTF-8");
			httpPost.setEntity(entity);

			// Execute HTTP Post Request
			final HttpResponse res = httpClient.execute(httpPost);
			// Any status other than 200 or 201 consumes the body and throws; this exception is
			// built without a status code, so getStatusCode returns 0.
			if (res.getStatusLine().getStatusCode() != HttpStatus.SC_OK && res.getStatusLine().getStatusCode() != HttpStatus.SC_CREATED) {
				if (res.getEntity() != null) {
					res.getEntity().consumeContent();
				}
				throw new GDataException("Status: " + res.getStatusLine().getStatusCode() + "Reason Phrase: " + res.getStatusLine().getReasonPhrase());
			} else {
				response = res.getEntity().getContent();
			}
		} catch (final ClientProtocolException e) {
			throw new GDataException(e.getMessage(), e);
		} catch (final IOException e) {
			throw new GDataException(e.getMessage(), e);
		}
		return response;
	}

	/**
	 * Spaces are removed rather than encoded before UTF-8 URL encoding; for example, "My Trip/2"
	 * becomes "MyTrip%2F2".
	 */
	public static String uriEncode(final String value) {
		String modValue = value.replace(" ", "");
		try {
			modValue = URLEncoder.encode(modValue, "UTF-8");
		} catch (final UnsupportedEncodingException e) {
			// If UTF-8 is reported unsupported, the error is logged and the space-stripped but
			// unencoded value is returned.
			LoggingUtil.e(TAG, e.getMessage(), e);
		}
		return modValue;
	}

}
