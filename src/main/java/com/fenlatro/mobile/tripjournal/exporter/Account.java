package com.fenlatro.mobile.tripjournal.exporter;

/**
 * The account of the user at one export service, as AccountStorage keeps it.
 */
public class Account {

    private String userName;
    private String userId;
    private String password;
    private String authenticationToken;
    private String sessionKey;
    private String secretKey;
    private Long sessionExpires;

    /**
     * Create an account.
     *
     * @param userName the user name
     * @param userId the user's id at the service
     * @param password the password
     * @param authenticationToken the token that the service granted
     * @param sessionKey the session key
     * @param secretKey the secret key
     * @param sessionExpires when the session expires, in ms
     */
    public Account(final String userName, final String userId, final String password, final String authenticationToken,
            final String sessionKey, final String secretKey, final Long sessionExpires) {
        this.userName = userName;
        this.userId = userId;
        this.password = password;
        this.authenticationToken = authenticationToken;
        this.sessionKey = sessionKey;
        this.secretKey = secretKey;
        this.sessionExpires = sessionExpires;
    }

    /** @return the user name */
    public String getUserName() {
        return userName;
    }

    /** @param userName the user name */
    public void setUserName(final String userName) {
        this.userName = userName;
    }

    /** @return the user's id at the service */
    public String getUserId() {
        return userId;
    }

    /** @param userId the user's id at the service */
    public void setUserId(final String userId) {
        this.userId = userId;
    }

    /** @return the password */
    public String getPassword() {
        return password;
    }

    /** @return the token that the service granted */
    public String getAuthenticationToken() {
        return authenticationToken;
    }

    /** @return the session key */
    public String getSessionKey() {
        return sessionKey;
    }

    /** @return the secret key */
    public String getSecretKey() {
        return secretKey;
    }

    /** @return when the session expires, in ms */
    public Long getSessionExpires() {
        return sessionExpires;
    }
}
