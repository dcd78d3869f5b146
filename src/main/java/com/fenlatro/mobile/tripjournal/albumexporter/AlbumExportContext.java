/*
 * Album export settings type: it adds nothing to ItemExportContext and only gives album exporters
 * their own context type.
 */
package com.fenlatro.mobile.tripjournal.albumexporter;

import com.fenlatro.mobile.tripjournal.exporter.ItemExportContext;

public class AlbumExportContext extends ItemExportContext {
}
