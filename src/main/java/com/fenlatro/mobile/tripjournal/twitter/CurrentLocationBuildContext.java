package com.fenlatro.mobile.tripjournal.twitter;

import com.fenlatro.mobile.tripjournal.model.LocationData;

/**
 * The current location, with its city and country, for a location tweet.
 */
public class CurrentLocationBuildContext implements BuildContext
{
	private LocationData locationData;

	public LocationData getLocationData()
	{
		return locationData;
	}

	public void setLocationData(LocationData locationData)
	{
		this.locationData = locationData;
	}
}
