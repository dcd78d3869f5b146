// Stand-in for the Twitter client library's (Twitter4J, renamed) http.RequestToken: the OAuth
// request token that the user authorizes on the authentication page.
package com.teldalia.http;

/**
 * An OAuth request token and its secret.
 */
public class RequestToken {

    private static final String AUTHENTICATION_URL = "http://twitter.com/oauth/authenticate?oauth_token=";

    private final String token;
    private final String tokenSecret;

    public RequestToken(String token, String tokenSecret) {
        this.token = token;
        this.tokenSecret = tokenSecret;
    }

    public String getToken() {
        return token;
    }

    public String getTokenSecret() {
        return tokenSecret;
    }

    /**
     * The page where the user signs in and authorizes this token.
     */
    public String getAuthenticationURL() {
        return AUTHENTICATION_URL + token;
    }
}
