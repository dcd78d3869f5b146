/*
 * Adds nothing to ItemExportContext beyond a named subtype with a no-argument constructor.
 */
package com.fenlatro.mobile.tripjournal.videoexporter.facebook;

import com.fenlatro.mobile.tripjournal.exporter.ItemExportContext;

public class FacebookVideoExportContext extends ItemExportContext {

	public FacebookVideoExportContext() {
		super();
	}
}
