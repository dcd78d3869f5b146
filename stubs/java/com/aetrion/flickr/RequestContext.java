// Stand-in for flickrapi's RequestContext: the sign-in that calls of the current thread are made
// with (see REST).
package com.aetrion.flickr;

import com.aetrion.flickr.auth.Auth;

/**
 * Per-thread request settings.
 */
public class RequestContext {

    private static final ThreadLocal<RequestContext> contexts = new ThreadLocal<RequestContext>() {
        @Override
        protected RequestContext initialValue() {
            return new RequestContext();
        }
    };

    private Auth auth;

    /**
     * @return the context of the current thread
     */
    public static RequestContext getRequestContext() {
        return contexts.get();
    }

    public void setAuth(Auth auth) {
        this.auth = auth;
    }

    /**
     * @return the signed-in user's id
     * @throws FlickrException "99: Insufficient permissions" when not signed in
     */
    public String getUserId() throws FlickrException {
        if (auth == null) {
            throw new FlickrException("99", "Insufficient permissions");
        }
        return auth.getUser().getId();
    }
}
