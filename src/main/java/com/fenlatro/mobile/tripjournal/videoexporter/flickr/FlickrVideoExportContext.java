/*
 * Like its Facebook counterpart, an ItemExportContext subtype that adds no state.
 */
package com.fenlatro.mobile.tripjournal.videoexporter.flickr;

import com.fenlatro.mobile.tripjournal.exporter.ItemExportContext;

public class FlickrVideoExportContext extends ItemExportContext {
	
	public FlickrVideoExportContext() {
		super();
	}
}
