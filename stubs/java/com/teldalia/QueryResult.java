// Stand-in for the Twitter client library's (Twitter4J, renamed) QueryResult: only the type, which
// TwitterListener names.
package com.teldalia;

/**
 * A search result; the app reads none.
 */
public interface QueryResult {
}
