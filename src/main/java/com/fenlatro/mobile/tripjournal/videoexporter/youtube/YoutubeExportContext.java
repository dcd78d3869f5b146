/*
 * Empty subclass that gives YouTube exports their own ItemExportContext type.
 */
package com.fenlatro.mobile.tripjournal.videoexporter.youtube;

import com.fenlatro.mobile.tripjournal.exporter.ItemExportContext;

public class YoutubeExportContext extends ItemExportContext {
}
