/*
 * Content provider for the note table, configured through the shared table provider base only by
 * the note metadata's URIs, types and sort order.
 */
package com.fenlatro.mobile.tripjournal.persistence.sql;

/**
 * Content provider for notes (table Note).
 */
public class NoteContentProvider extends TableContentProvider {

    public NoteContentProvider() {
        super(NoteMetadata.CONTENT_URI, NOTE_TABLE, NoteMetadata.CONTENT_TYPE,
                NoteMetadata.CONTENT_ITEM_TYPE, NoteMetadata.DEFAULT_SORT_ORDER);
    }
}
