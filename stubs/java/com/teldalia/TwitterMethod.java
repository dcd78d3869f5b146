// Stand-in for the Twitter client library's (Twitter4J, renamed) TwitterMethod: only the type,
// which TwitterListener names.
package com.teldalia;

/**
 * The calls a TwitterListener can hear about.
 */
public enum TwitterMethod {
}
