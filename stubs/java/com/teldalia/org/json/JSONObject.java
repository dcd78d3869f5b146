// Stand-in for the JSON library bundled (renamed) with the Twitter client: a JSON object, handed on
// to the platform's org.json.
package com.teldalia.org.json;

/**
 * A JSON object of a Twitter answer.
 */
public class JSONObject {

    private final org.json.JSONObject json;

    private JSONObject(org.json.JSONObject json) {
        this.json = json;
    }

    /**
     * True when the key is missing or holds JSON null.
     */
    public boolean isNull(String key) {
        return json.isNull(key);
    }

    public JSONObject getJSONObject(String key) throws JSONException {
        try {
            return new JSONObject(json.getJSONObject(key));
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }

    /**
     * Any value as text; an array gives its JSON text, such as "[35.5,139.7]".
     */
    public String getString(String key) throws JSONException {
        try {
            return json.getString(key);
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }
}
