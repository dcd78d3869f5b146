package com.fenlatro.mobile.tripjournal.twitter;

/**
 * Facebook user id and trip identifier for a tweet linking to the trip viewer. Both are kept as
 * text, so that the link shows them without digit grouping.
 */
public class SNServerBuildContext implements BuildContext
{
	private String facebookId;
	private String tripId;

	public String getFacebookId()
	{
		return facebookId;
	}

	public void setFacebookId(String facebookId)
	{
		this.facebookId = facebookId;
	}

	public String getTripId()
	{
		return tripId;
	}

	public void setTripId(String tripId)
	{
		this.tripId = tripId;
	}
}
