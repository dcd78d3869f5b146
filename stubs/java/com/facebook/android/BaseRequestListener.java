// Stand-in for the Facebook SDK's BaseRequestListener: the base of the app's request listeners.
package com.facebook.android;

/**
 * A request listener; subclasses handle the reply.
 */
public abstract class BaseRequestListener implements AsyncFacebookRunner.RequestListener {
}
