// Stand-in for flickrapi's auth.AuthInterface: sign-in by frob against the in-memory Flickr
// service (see REST). A token is granted for any frob the service issued, once.
package com.aetrion.flickr.auth;

import com.aetrion.flickr.FlickrException;
import com.aetrion.flickr.REST;
import com.aetrion.flickr.people.User;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The flickr.auth methods.
 */
public class AuthInterface {

    private static final Set<String> frobs = new HashSet<String>();
    private static final Map<String, Auth> tokens = new HashMap<String, Auth>();
    private static User user;

    private final String apiKey;

    public AuthInterface(String apiKey) {
        this.apiKey = apiKey;
    }

    /**
     * flickr.auth.getFrob.
     */
    public String getFrob() throws IOException, FlickrException {
        synchronized (AuthInterface.class) {
            String frob = REST.newId() + "-frob";
            frobs.add(frob);
            return frob;
        }
    }

    /**
     * @return the page where the user grants the permission for the frob
     */
    public URL buildAuthenticationUrl(Permission permission, String frob) throws MalformedURLException {
        return new URL("http://www.flickr.com/services/auth/?api_key=" + apiKey + "&perms="
                + permission.toString().toLowerCase() + "&frob=" + frob);
    }

    /**
     * flickr.auth.getToken: grants a token for an issued frob.
     */
    public Auth getToken(String frob) throws IOException, FlickrException {
        synchronized (AuthInterface.class) {
            if (!frobs.remove(frob)) {
                throw new FlickrException("108", "Invalid frob");
            }
            if (user == null) {
                String id = REST.newId() + "@N01";
                user = new User(id, "flickr user " + id);
            }
            Auth auth = new Auth(REST.newId() + "-token", user);
            tokens.put(auth.getToken(), auth);
            return auth;
        }
    }

    /**
     * flickr.auth.checkToken.
     */
    public Auth checkToken(String token) throws IOException, FlickrException {
        synchronized (AuthInterface.class) {
            Auth auth = tokens.get(token);
            if (auth == null) {
                throw new FlickrException("98", "Invalid auth token");
            }
            return auth;
        }
    }
}
