package com.fenlatro.mobile.tripjournal.twitter;

/**
 * Marker interface for the data objects that are used to create a tweet
 * 
 */
public interface BuildContext
{
	
}
