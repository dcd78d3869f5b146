// Stand-in for the Twitter client library's (Twitter4J, renamed) UserList: only the type, which
// TwitterListener names.
package com.teldalia;

/**
 * A UserList result; the app reads none.
 */
public interface UserList extends TwitterResponse {
}
