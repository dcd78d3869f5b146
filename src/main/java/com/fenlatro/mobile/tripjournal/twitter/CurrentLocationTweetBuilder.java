/*
 * Builds a location tweet from the context's location data. It has two parts: a localized message
 * naming the city and country, and a map link that places the HTML-encoded city at the current
 * latitude and longitude. A city that is only a coordinate text is blanked out before encoding, so
 * that text never enters the query.
 */
package com.fenlatro.mobile.tripjournal.twitter;

import android.content.Context;

import com.fenlatro.mobile.tripjournal.common.TextInputValidator;
import com.fenlatro.mobile.tripjournallite.R;

import java.text.MessageFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds a tweet for sharing the current location
 * 
 * 
 */
public class CurrentLocationTweetBuilder implements TweetBuilder<CurrentLocationBuildContext>
{
	/**
	 * Matches city text such as "51.5 ° N": digits, a dot, digits, then any single character
	 * between spaces and a compass letter. Because matches() is used, the whole string must fit.
	 */
	private final static String COORDINATE_PATTERN = "(\\d)*\\.(\\d)* . [NSWE]";

	// Google maps Link with correct encoding of the '&' symbol
	private final static String GOOGLE_MAPS_LINK = "http://maps.google.com./maps?q={0}@{1},{2}%26hl=en%26geocode=%26sll={3},{4}%26sspn=0.001468,0.002824%26ie=UTF8%26cd=1%26radius=0.08%26rq=1%26ev=p%26layer=c%26cbll={5},{6}%26panoid=Is4Ljuv6zQP5rZTTPk7Q4w%26ll={7},{8}%26spn=0.002457,0.01133%26z=17%26iwstate1=sscorrectthiscard:ssmovemarkercard%26lci=com.panoramio.all&iwstate1=sscorrectthiscard:ssmovemarkercard%26t=k";

	@Override
	public String[] buildTweetMessage(CurrentLocationBuildContext buildContext, Context context)
		throws Exception
	{
		String latitudeMessage = String.valueOf(buildContext.getLocationData().getLatitude());
		String longitudeMessage = String.valueOf(buildContext.getLocationData().getLongitude());
		String locationMessage = buildContext.getLocationData().getCity() + ", " + buildContext.getLocationData().getCountry();
		
		String tweet = context.getString(R.string.Twitter_current_location_message, locationMessage);
		String city = buildContext.getLocationData().getCity();
		Pattern p = Pattern.compile(COORDINATE_PATTERN);
		
		// A city given as plain coordinates is left out of the map query
		Matcher  matcher = p.matcher(city);
		if (matcher.matches())
		{
			city = "";			
		}
		// The coordinates are passed as strings, so MessageFormat inserts them unchanged rather
		// than applying locale number formatting. The same latitude and longitude pair fills
		// placeholders 1 to 8.
		String locationUrl = MessageFormat.format(GOOGLE_MAPS_LINK, TextInputValidator.htmlEncode(city), 
				latitudeMessage, longitudeMessage, 
				latitudeMessage, longitudeMessage,
				latitudeMessage, longitudeMessage,
				latitudeMessage, longitudeMessage);

		return new String[] { tweet, locationUrl };
	}
}
