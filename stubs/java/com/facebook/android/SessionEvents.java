// Stand-in for the Facebook SDK's SessionEvents: tells the registered listeners of sign-in results.
package com.facebook.android;

import java.util.ArrayList;
import java.util.List;

/**
 * Sign-in and sign-out events. The app raises them on its UI thread.
 */
public final class SessionEvents {

    private static final List<AuthListener> authListeners = new ArrayList<AuthListener>();

    private SessionEvents() {
    }

    public static void addAuthListener(AuthListener listener) {
        authListeners.add(listener);
    }

    public static void removeAuthListener(AuthListener listener) {
        authListeners.remove(listener);
    }

    public static void onLoginSuccess() {
        for (AuthListener listener : new ArrayList<AuthListener>(authListeners)) {
            listener.onAuthSucceed();
        }
    }

    public static void onLoginError(String error) {
        for (AuthListener listener : new ArrayList<AuthListener>(authListeners)) {
            listener.onAuthFail(error);
        }
    }

    /** Sign-out begins; no listener of sign-out is registered by the app. */
    public static void onLogoutBegin() {
    }

    /** Sign-out ended; no listener of sign-out is registered by the app. */
    public static void onLogoutFinish() {
    }

    /**
     * Receives sign-in results.
     */
    public interface AuthListener {
        void onAuthSucceed();

        void onAuthFail(String error);
    }
}
