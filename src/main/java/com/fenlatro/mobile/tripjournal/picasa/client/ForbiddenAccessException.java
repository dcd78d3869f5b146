/*
 * GDataException subtype that GoogleClientLogin throws for a 403 Forbidden reply.
 */
package com.fenlatro.mobile.tripjournal.picasa.client;

public class ForbiddenAccessException extends GDataException {
	public ForbiddenAccessException(final String msg) {
		super(msg);
	}

	public ForbiddenAccessException(final String msg, final int statusCode) {
		super(msg, statusCode);
	}
}
