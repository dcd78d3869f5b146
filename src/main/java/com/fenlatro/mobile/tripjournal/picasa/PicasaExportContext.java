package com.fenlatro.mobile.tripjournal.picasa;

import com.fenlatro.mobile.tripjournal.albumexporter.AlbumExportContext;

/**
 * Holder for picasa export context variables.
 * 
 */
public class PicasaExportContext extends AlbumExportContext {
}
