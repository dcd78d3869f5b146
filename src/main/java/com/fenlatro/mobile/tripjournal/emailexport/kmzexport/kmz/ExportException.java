/*
 * Checked exception thrown by the exporters and template fillers, for example to wrap an
 * IOException raised while writing template output.
 */
package com.fenlatro.mobile.tripjournal.emailexport.kmzexport.kmz;

/**
 * Exposes exceptions thrown when generating the KMZ.
 **/
public class ExportException extends Exception {

	public ExportException() {
		super();
	}

	public ExportException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public ExportException(Throwable throwable) {
		super(throwable);
	}

}
