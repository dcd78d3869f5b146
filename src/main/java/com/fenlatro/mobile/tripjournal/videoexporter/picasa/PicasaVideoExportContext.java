/*
 * Empty subclass that gives Picasa video exports their own ItemExportContext type.
 */
package com.fenlatro.mobile.tripjournal.videoexporter.picasa;

import com.fenlatro.mobile.tripjournal.exporter.ItemExportContext;

public class PicasaVideoExportContext extends ItemExportContext {
}
