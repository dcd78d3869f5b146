// Stand-in for the Twitter client library's (Twitter4J, renamed) http.AccessToken: the OAuth
// access token granted for an authorized request token, with the user it belongs to.
package com.teldalia.http;

/**
 * An OAuth access token, its secret and its user.
 */
public class AccessToken {

    private final String token;
    private final String tokenSecret;
    private final int userId;
    private final String screenName;

    public AccessToken(String token, String tokenSecret, int userId, String screenName) {
        this.token = token;
        this.tokenSecret = tokenSecret;
        this.userId = userId;
        this.screenName = screenName;
    }

    public String getToken() {
        return token;
    }

    public String getTokenSecret() {
        return tokenSecret;
    }

    public int getUserId() {
        return userId;
    }

    public String getScreenName() {
        return screenName;
    }
}
