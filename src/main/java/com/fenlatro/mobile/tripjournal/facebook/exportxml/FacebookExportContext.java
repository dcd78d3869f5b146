/*
 * Extends the album export settings with a flag for whether to export the trip XML and a picture
 * count, each held in a plain getter/setter pair.
 */
package com.fenlatro.mobile.tripjournal.facebook.exportxml;

import com.fenlatro.mobile.tripjournal.albumexporter.AlbumExportContext;

public class FacebookExportContext extends AlbumExportContext {
	
	private boolean exportXml;
	private int nrPics;
	public boolean isExportXml() {
		return exportXml;
	}
	public void setExportXml(boolean exportXml) {
		this.exportXml = exportXml;
	}
	public int getNrPics() {
		return nrPics;
	}
	public void setNrPics(int nrPics) {
		this.nrPics = nrPics;
	}


}
