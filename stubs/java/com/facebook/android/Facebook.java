// Stand-in for the Facebook Android SDK's Facebook class (the old Graph API client) and the
// Facebook service behind it. The service's state (the user, access tokens, albums, photos and
// videos) is kept in memory for the process. Sign-in is plain: authorize grants a token at once
// and stores it in the app's FACEBOOK account, since the app never stores it itself.
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A client of the Facebook Graph API. Requests are signed with the access token stored in the
 * FACEBOOK account of the given context.
 */
public class Facebook {

    /** Graph objects by id. */
    private static final Map<String, JSONObject> objects = new HashMap<String, JSONObject>();
    /** "id/connection" to the ids of the objects in that connection, oldest first. */
    private static final Map<String, List<String>> connections = new HashMap<String, List<String>>();
    /** Access token to the id of the user it was granted to. */
    private static final Map<String, String> tokens = new HashMap<String, String>();
    private static String userId;
    private static long lastId = 100000;

    /**
     * Signs the user in: grants an access token, stores it in the FACEBOOK account and hands it to
     * the listener.
     */
    public void authorize(Context context, String applicationId, String[] permissions, DialogListener listener) {
        String token = UUID.randomUUID().toString().replace("-", "");
        synchronized (Facebook.class) {
            if (userId == null) {
                userId = newId();
                objects.put(userId, object("id", userId, "name", "Facebook User " + userId));
            }
            tokens.put(token, userId);
        }
        context.getSharedPreferences("FACEBOOK_PREFERENCES_NAME", Context.MODE_PRIVATE).edit()
                .putString("FACEBOOK_AUTHENTICATION_TOKEN", token).commit();
        Bundle values = new Bundle();
        values.putString("access_token", token);
        try {
            listener.onComplete(values);
        } catch (Exception e) {
            listener.onError(new DialogError(e.getMessage()));
        }
    }

    /**
     * GET of a Graph path: "me", an object id, or "id/connection" (as {"data":[...]}).
     *
     * @return the JSON reply, {"error_code":..,"error_msg":..} on failure
     */
    public String request(Context context, String graphPath) throws IOException {
        synchronized (Facebook.class) {
            String user = tokens.get(token(context));
            if (user == null) {
                return error(190, "Invalid OAuth access token.");
            }
            String path = graphPath.replaceFirst("^me(?=/|$)", user);
            if (objects.containsKey(path)) {
                return objects.get(path).toString();
            }
            List<String> ids = connections.get(path);
            if (ids == null && !objects.containsKey(path.split("/")[0])) {
                return error(100, "Unsupported get request.");
            }
            JSONArray data = new JSONArray();
            if (ids != null) {
                for (String id : ids) {
                    data.put(objects.get(id));
                }
            }
            return object("data", data).toString();
        }
    }

    /**
     * POST to a Graph path; "me/albums" with a name creates an album.
     *
     * @return the JSON reply with the new object's id, {"error_code":..,"error_msg":..} on failure
     */
    public String request(Context context, String graphPath, Bundle parameters) throws IOException {
        synchronized (Facebook.class) {
            String user = tokens.get(token(context));
            if (user == null) {
                return error(190, "Invalid OAuth access token.");
            }
            if (!"me/albums".equals(graphPath) || parameters.getString("name") == null) {
                return error(100, "Unsupported post request.");
            }
            String id = newId();
            add(user + "/albums", object("id", id, "name", parameters.getString("name"),
                    "link", "http://www.facebook.com/album.php?aid=" + id, "from", user));
            return object("id", id).toString();
        }
    }

    /**
     * Stores an uploaded photo ("ALBUM_ID/photos") or video ("me/videos") for the token's user.
     */
    static synchronized String upload(String graphPath, Map<String, String> parameters, byte[] data) {
        String user = tokens.get(parameters.get("access_token"));
        if (user == null) {
            return error(190, "Invalid OAuth access token.");
        }
        if (data.length == 0) {
            return error(324, "Requires upload file.");
        }
        String[] path = graphPath.replaceFirst("^me(?=/|$)", user).split("/");
        String id = newId();
        if (path.length == 2 && "photos".equals(path[1]) && connections.containsKey(user + "/albums")
                && connections.get(user + "/albums").contains(path[0])) {
            String picture = "http://photos.facebook.local/" + id;
            add(path[0] + "/photos", object("id", id, "name", parameters.get("message"), "album", path[0],
                    "picture", picture + "_s.jpg", "source", picture + "_n.jpg", "size", data.length));
            return object("id", id).toString();
        }
        if (path.length == 2 && "videos".equals(path[1]) && user.equals(path[0])) {
            String link = "http://www.facebook.com/video/video.php?v=" + id;
            add(user + "/videos", object("id", id, "title", parameters.get("title"), "description",
                    parameters.get("description"), "privacy", parameters.get("privacy"), "link", link, "size",
                    data.length));
            return object("id", id, "link", link).toString();
        }
        return error(100, "Unsupported post request.");
    }

    private static String token(Context context) {
        return context.getSharedPreferences("FACEBOOK_PREFERENCES_NAME", Context.MODE_PRIVATE)
                .getString("FACEBOOK_AUTHENTICATION_TOKEN", null);
    }

    private static void add(String connection, JSONObject object) {
        try {
            objects.put(object.getString("id"), object);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        if (!connections.containsKey(connection)) {
            connections.put(connection, new ArrayList<String>());
        }
        connections.get(connection).add(object.optString("id"));
    }

    private static String newId() {
        return String.valueOf(++lastId);
    }

    private static String error(int code, String message) {
        return object("error_code", code, "error_msg", message).toString();
    }

    private static JSONObject object(Object... namesAndValues) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < namesAndValues.length; i += 2) {
                object.put((String) namesAndValues[i], namesAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return object;
    }

    /**
     * Receives the outcome of authorize.
     */
    public interface DialogListener {
        void onComplete(Bundle values) throws Exception;

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }
}
