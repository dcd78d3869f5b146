// Stand-in for the Facebook SDK's AsyncFacebookRunner: runs the logout request off the calling
// thread (see Facebook).
package com.facebook.android;

import android.content.Context;

/**
 * Runs Facebook requests on a background thread.
 */
public class AsyncFacebookRunner {

    public AsyncFacebookRunner(Facebook facebook) {
    }

    /**
     * Ends the session; the listener receives "true".
     */
    public void logout(Context context, final RequestListener listener) {
        new Thread() {
            @Override
            public void run() {
                listener.onComplete("true");
            }
        }.start();
    }

    /**
     * Receives the reply of a request.
     */
    public interface RequestListener {
        void onComplete(String response);
    }
}
