/*
 * Maps each TweetType to one shared TweetBuilder instance, filled once in the static block;
 * getTweetMessageBuilder returns the builder for a type, or null for a type not in the map.
 */
package com.fenlatro.mobile.tripjournal.twitter;

import java.util.HashMap;
import java.util.Map;

public abstract class TweetMessageBuilderFactory {

	public static Map<TweetType, TweetBuilder> TWITTER_MAP = new HashMap<TweetType, TweetBuilder>();
	static {
		TWITTER_MAP.put(TweetType.CURRENT_LOCATION_TWEET, new CurrentLocationTweetBuilder());
		TWITTER_MAP.put(TweetType.ALBUM_EXPORT_TWEET, new AlbumExportTweetBuilder());
		TWITTER_MAP.put(TweetType.SNSERVER_EXPORT_TWEET, new SNServerTweetBuilder());
	}


	public static TweetBuilder getTweetMessageBuilder(TweetType type) {
		return TWITTER_MAP.get(type);
	}

}
