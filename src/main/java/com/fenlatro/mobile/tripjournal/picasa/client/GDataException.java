/*
 * Unchecked exception for Google Data HTTP and login failures that can carry an HTTP status code;
 * the code stays 0 unless the int constructor or setStatusCode sets it.
 */
package com.fenlatro.mobile.tripjournal.picasa.client;

public class GDataException extends RuntimeException {
	private int statusCode;

	public GDataException(final String msg, final Throwable ex) {
		super(msg, ex);
	}

	public GDataException(final String msg) {
		super(msg);
	}

	public GDataException(final String msg, final int statusCode) {
		super(msg);
		this.statusCode = statusCode;
	}

	public void setStatusCode(final int statusCode) {
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}

}
