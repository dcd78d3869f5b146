// Stand-in for the Twitter client library's (Twitter4J, renamed) DirectMessage: only the type, which
// TwitterListener names.
package com.teldalia;

/**
 * A DirectMessage result; the app reads none.
 */
public interface DirectMessage extends TwitterResponse {
}
