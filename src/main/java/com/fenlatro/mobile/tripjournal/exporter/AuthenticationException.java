package com.fenlatro.mobile.tripjournal.exporter;

/**
 * The export service refused the user's sign-in or session.
 */
public class AuthenticationException extends Exception {

    /**
     * @param message the message shown to the user
     */
    public AuthenticationException(final String message) {
        super(message);
    }

    /**
     * @param cause the failure of the sign-in
     */
    public AuthenticationException(final Throwable cause) {
        super(cause);
    }
}
