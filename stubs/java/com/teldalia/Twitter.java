// Stand-in for the Twitter client library's (Twitter4J, renamed) Twitter class and the Twitter
// service behind it. The service's state (request tokens, access tokens and their users, tweets)
// is kept in memory for the process. Sign-in is plain: an access token is granted for any request
// token this service issued and has not yet exchanged; the verifier is not checked.
package com.teldalia;

import com.teldalia.http.AccessToken;
import com.teldalia.http.RequestToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A client of the Twitter service, signed with the app's consumer key and, once signed in, with
 * the user's access token.
 */
public class Twitter {

    /** Request token to its secret, for tokens issued and not yet exchanged. */
    private static final Map<String, String> requestTokens = new HashMap<String, String>();
    /** Access token to what was granted with it. */
    private static final Map<String, AccessToken> accessTokens = new HashMap<String, AccessToken>();
    /** User id to the user's tweets, oldest first. */
    private static final Map<Integer, List<Status>> timelines = new HashMap<Integer, List<Status>>();
    private static int lastUserId = 0;

    private String consumerKey;
    private String consumerSecret;
    private String token;
    private String tokenSecret;
    private String userId;

    public void setOAuthConsumer(String consumerKey, String consumerSecret) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
    }

    public void setOAuthAccessToken(String token, String tokenSecret) {
        this.token = token;
        this.tokenSecret = tokenSecret;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Issues a request token; the user authorizes it on its authentication page.
     */
    public RequestToken getOAuthRequestToken(String callbackUrl) throws TwitterException {
        checkConsumer();
        RequestToken requestToken = new RequestToken(newKey(), newKey());
        synchronized (Twitter.class) {
            requestTokens.put(requestToken.getToken(), requestToken.getTokenSecret());
        }
        return requestToken;
    }

    /**
     * Exchanges an issued request token, once, for an access token of a new user.
     */
    public AccessToken getOAuthAccessToken(RequestToken requestToken, String oauthVerifier)
            throws TwitterException {
        checkConsumer();
        synchronized (Twitter.class) {
            String secret = requestTokens.get(requestToken.getToken());
            if (secret == null || !secret.equals(requestToken.getTokenSecret())) {
                throw new TwitterException("401: Invalid / expired Token");
            }
            requestTokens.remove(requestToken.getToken());
            lastUserId++;
            AccessToken accessToken = new AccessToken(newKey(), newKey(), lastUserId, "user" + lastUserId);
            accessTokens.put(accessToken.getToken(), accessToken);
            timelines.put(lastUserId, new ArrayList<Status>());
            return accessToken;
        }
    }

    /**
     * Answers the signed-in user; refuses an access token this service did not grant.
     */
    public User verifyCredentials() throws TwitterException {
        grantedToken();
        return new User();
    }

    /**
     * Posts a tweet of the signed-in user.
     */
    public Status updateStatus(String status) throws TwitterException {
        AccessToken granted = grantedToken();
        Status tweet = new Status(status);
        synchronized (Twitter.class) {
            timelines.get(granted.getUserId()).add(tweet);
        }
        return tweet;
    }

    /**
     * The signed-in user's tweets, newest first.
     */
    public ResponseList<Status> getUserTimeline() throws TwitterException {
        AccessToken granted = grantedToken();
        synchronized (Twitter.class) {
            List<Status> tweets = timelines.get(granted.getUserId());
            ResponseList<Status> result = new ResponseList<Status>(tweets.size(), null);
            for (int i = tweets.size() - 1; i >= 0; i--) {
                result.add(tweets.get(i));
            }
            return result;
        }
    }

    private AccessToken grantedToken() throws TwitterException {
        checkConsumer();
        synchronized (Twitter.class) {
            AccessToken granted = token == null ? null : accessTokens.get(token);
            if (granted == null || !granted.getTokenSecret().equals(tokenSecret)) {
                throw new TwitterException("401: Could not authenticate you.");
            }
            return granted;
        }
    }

    private void checkConsumer() throws TwitterException {
        if (consumerKey == null || consumerSecret == null) {
            throw new TwitterException("401: No consumer key / secret was set.");
        }
    }

    private static String newKey() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
