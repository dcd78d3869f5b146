/*
 * Lists the three tweet kinds that select the builder and the editor path.
 */
package com.fenlatro.mobile.tripjournal.twitter;

public enum TweetType {

	CURRENT_LOCATION_TWEET, ALBUM_EXPORT_TWEET, SNSERVER_EXPORT_TWEET
}
