// Stand-in for the JSON library bundled (renamed) with the Twitter client: a malformed or missing
// JSON value.
package com.teldalia.org.json;

/**
 * A JSON text or value is not what was asked for.
 */
public class JSONException extends Exception {

    private static final long serialVersionUID = 1L;

    public JSONException(String message) {
        super(message);
    }
}
