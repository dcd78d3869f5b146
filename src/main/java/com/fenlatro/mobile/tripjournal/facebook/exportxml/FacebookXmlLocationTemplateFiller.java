/*
 * Builds the placeholder values for a location fragment of the Facebook XML export from one track.
 * It gives the track's distance and time from the trip's first waypoint, plus country/city and
 * street elements. Each value is a complete XML element, or an empty string where the data is
 * missing. The first waypoint is read from persistence on every call, so each track costs one
 * waypoint lookup.
 */
package com.fenlatro.mobile.tripjournal.facebook.exportxml;

import android.content.Context;

import com.fenlatro.mobile.tripjournal.emailexport.kmzexport.kmz.ExportException;
import com.fenlatro.mobile.tripjournal.exporter.TemplateFiller;
import com.fenlatro.mobile.tripjournal.model.LocationData;
import com.fenlatro.mobile.tripjournal.model.Track;
import com.fenlatro.mobile.tripjournal.model.Waypoint;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;

public class FacebookXmlLocationTemplateFiller extends TemplateFiller<Track>{

	private static final String DISTANCE_FROM_START_WAYPOINT = "{{__DISTANCEFROMSTARTWAYPOINT__}}";
	private static final String TIME_FROM_START_WAYPOINT = "{{__TIMEFROMSTARTWAYPOINT__}}";
	private static final String DISTANCE_FROM_START_WAYPOINT_START_TAG = "<distance-from-star-waypoint>";
	private static final String DISTANCE_FROM_START_WAYPOINT_END_TAG = "</distance-from-star-waypoint>";
	private static final String TIME_FROM_START_WAYPOINT_START_TAG = "<time-from-start-waypoint>";
	private static final String TIME_FROM_START_WAYPOINT_END_TAG = "</time-from-start-waypoint>";
	private static final String COUNTRY_CITY = "{{__COUNTRYCITY__}}";
	private static final String COUNTRY_CITY_START_TAG = "<country-city>";
	private static final String COUNTRY_CITY_END_TAG = "</country-city>";
	private static final String STREET_NUMBER = "{{__STREETNUMBER__}}";
	private static final String STREET_NUMBER_START_TAG = "<street-number>";
	private static final String STREET_NUMBER_END_TAG = "</street-number>";

	public FacebookXmlLocationTemplateFiller(Context context) {
		super(context);

	}

	@Override
	protected String[] getPlaceHolderNames() {
		return new String[] {DISTANCE_FROM_START_WAYPOINT, TIME_FROM_START_WAYPOINT, COUNTRY_CITY, STREET_NUMBER};
	}

	@Override
	protected String getTemplateName() {
		return "facebook/FacebookXmlLocationTemplate.xml";
	}

	@Override
	public Map<String, String> getValues(Track data) throws ExportException {
		Map<String, String> values = new HashMap<String, String>();

		LocationData loc = data.getLocation();

		// The first waypoint is looked up by the track's trip id. When its creation time equals
		// the track's to the millisecond, neither the distance entry nor the time entry is put
		// into the map.
		Waypoint firstWaypoint = PersistenceClient.getDaoFactory().getWaypointDao().getFirstWaypointForTrip(data.getTripId());
		
		if (data.getCreated().getTime() != firstWaypoint.getCreated().getTime()){
			if (loc != null) {
				// A value of -1 means the first waypoint has no location, so the distance element
				// is left out. Otherwise the distance is cut to an int, so 1234.8 becomes 1234.
				int distanceFromStartWaypoint = -1;
				if (firstWaypoint.getLocation() != null){
					distanceFromStartWaypoint = (int) loc.distanceTo(firstWaypoint.getLocation());
				}
				if (distanceFromStartWaypoint >= 0) {
					values.put(DISTANCE_FROM_START_WAYPOINT, 
						DISTANCE_FROM_START_WAYPOINT_START_TAG + String.valueOf(distanceFromStartWaypoint) + DISTANCE_FROM_START_WAYPOINT_END_TAG);
				}
			}
					
			if (data.getCreated().getTime() != firstWaypoint.getCreated().getTime()){
				// This is the difference of the two creation times in milliseconds. For example, a
				// track made 90,000 ms after the first waypoint gives
				// <time-from-start-waypoint>90000</time-from-start-waypoint>.
				long timeFromFirstWaypoint = data.getCreated().getTime() - firstWaypoint.getCreated().getTime();
				values.put(TIME_FROM_START_WAYPOINT, 
					TIME_FROM_START_WAYPOINT_START_TAG + String.valueOf(timeFromFirstWaypoint) + TIME_FROM_START_WAYPOINT_END_TAG);
			}
		}
	
		// Without a location, neither the country/city key nor the street key is put into the map.
		if (loc != null) {
			if (loc.getCountry() != null && loc.getCity() != null){
				// Country and city are joined as "Country, City" and escaped together. If either
				// one is null, the placeholder gets an empty string.
				values.put(COUNTRY_CITY, COUNTRY_CITY_START_TAG + StringEscapeUtils.escapeXml(loc.getCountry() + ", " + loc.getCity()) + COUNTRY_CITY_END_TAG);
			} else {
				values.put(COUNTRY_CITY, "");
			}
			// The street is escaped and wrapped only when present; otherwise it is empty.
			values.put(STREET_NUMBER, loc.getStreet() != null ? STREET_NUMBER_START_TAG + StringEscapeUtils.escapeXml(loc.getStreet()) 
					+ STREET_NUMBER_END_TAG : "");
		}

		return values;
	}

}
