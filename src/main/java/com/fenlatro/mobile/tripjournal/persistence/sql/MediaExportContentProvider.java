/*
 * Content provider for the media export table, configured through the shared table provider base
 * with its metadata's URIs, types and default sort order, plus a count URI.
 */
package com.fenlatro.mobile.tripjournal.persistence.sql;

/**
 * Content provider for export records (table MediaExport).
 */
public class MediaExportContentProvider extends TableContentProvider {

    public MediaExportContentProvider() {
        super(MediaExportMetadata.CONTENT_URI, PICTURE_EXPORT_TABLE, MediaExportMetadata.CONTENT_TYPE,
                MediaExportMetadata.CONTENT_ITEM_TYPE, MediaExportMetadata.DEFAULT_SORT_ORDER);
        addCountUri(MediaExportMetadata.PICTURE_EXPORT_COUNT_URI);
    }
}
