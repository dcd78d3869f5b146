package com.fenlatro.mobile.tripjournal.twitter;

import android.content.Context;

/**
 * Interface for the classes that build different types of tweets
 * 
 * @param <T> A BuildContext object that contains all the data needed for building the
 *            tweet.
 */
public interface TweetBuilder<T extends BuildContext>
{
	/**
	 * Returns tweet parts; the builders here give the message first, then a link.
	 */
	public String[] buildTweetMessage(T buildContext, Context context)
		throws Exception;
}
