// Stand-in for the Facebook SDK's Util: parses Graph API replies.
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers for Graph API replies.
 */
public final class Util {

    private Util() {
    }

    /**
     * Parses a reply; an error reply ({"error_code":..,"error_msg":..}) throws FacebookError.
     */
    public static JSONObject parseJson(String response) throws JSONException, FacebookError {
        JSONObject json = new JSONObject(response);
        if (json.has("error_code")) {
            throw new FacebookError(json.getString("error_msg"));
        }
        return json;
    }
}
