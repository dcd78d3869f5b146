/*
 * Flickr's album export context, adding nothing to AlbumExportContext.
 */
package com.fenlatro.mobile.tripjournal.flickr;

import com.fenlatro.mobile.tripjournal.albumexporter.AlbumExportContext;

public class FlickrExportContext extends AlbumExportContext {
}
