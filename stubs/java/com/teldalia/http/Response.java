// Stand-in for the Twitter client library's (Twitter4J, renamed) http.Response: only the type,
// which ResponseList and PagableResponseList take.
package com.teldalia.http;

/**
 * An HTTP response of the Twitter service.
 */
public class Response {
}
