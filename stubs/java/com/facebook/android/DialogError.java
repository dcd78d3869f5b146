// Stand-in for the Facebook SDK's DialogError: a failure of the sign-in dialog.
package com.facebook.android;

/**
 * An error of the authorization dialog.
 */
public class DialogError extends Exception {
    public DialogError(String message) {
        super(message);
    }
}
