/*
 * Video-specific export context, adding nothing to ItemExportContext.
 */
package com.fenlatro.mobile.tripjournal.videoexporter;

import com.fenlatro.mobile.tripjournal.exporter.ItemExportContext;

public class VideoExportContext extends ItemExportContext {}
