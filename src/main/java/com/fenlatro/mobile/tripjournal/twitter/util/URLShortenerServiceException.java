/*
 * Checked exception that URLShortenerService raises when a shortening request or the handling of
 * its response fails, with the usual message and cause constructors.
 */
package com.fenlatro.mobile.tripjournal.twitter.util;

public class URLShortenerServiceException extends Exception 
{
	private static final long serialVersionUID = 1L;

	public URLShortenerServiceException(){}

    public URLShortenerServiceException(String message, Throwable e)
    {
	 	super(message, e);
    }
    
    public URLShortenerServiceException(String message)
    {
    	super(message);
    }

    public URLShortenerServiceException(Throwable e)
    {
    	super(e);
    }
}
