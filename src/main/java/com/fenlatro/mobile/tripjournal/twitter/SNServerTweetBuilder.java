/*
 * Builds a tweet from a fixed localized message plus a link for viewing the current trip online,
 * filled in from the context's Facebook id and trip identifier.
 */
package com.fenlatro.mobile.tripjournal.twitter;

import android.content.Context;

import com.fenlatro.mobile.tripjournallite.R;

import java.text.MessageFormat;

/**
 * Builds a tweet that links to the SNServer for viewing the current trip online.
 * 
 *
 */
public class SNServerTweetBuilder implements TweetBuilder<SNServerBuildContext>
{
	private final static String SNSERVER_URL_FORMAT = "http://apps.facebook.com/tripjournal/?&action=viewXMLTrip&facebookId={0}&tripIdentifier={1}";

	@Override
	public String[] buildTweetMessage(SNServerBuildContext buildContext, Context context)
		throws Exception
	{
		String messageBody = context.getResources().getString(R.string.Twitter_SNServer_export_message);
		// Fills {0} with the Facebook id and {1} with the trip identifier, giving the second
		// element of the returned pair.
		String snserverUrl = MessageFormat.format(SNSERVER_URL_FORMAT, buildContext.getFacebookId(),
			buildContext.getTripId());
		return new String[] { messageBody, snserverUrl };
	}
}
