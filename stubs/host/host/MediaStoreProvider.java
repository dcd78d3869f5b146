/*
 * Stands in for the phone's MediaStore provider (authority "media"), which Robolectric lacks:
 * images and video on the external volume (content://media/external/images/media and
 * .../video/media), each row with _id and _data (the file path) as PhotoUtils and the exporters
 * read them. Rows are inserted for files that exist, by the tests and by the trip import.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * The media store: rows per kind (images, video) keyed by _id; a query of a row's uri answers
 * that row, a query of the kind's uri every row.
 */
public class MediaStoreProvider extends ContentProvider {

    private final Map<String, TreeMap<Long, ContentValues>> kinds = new HashMap<String, TreeMap<Long, ContentValues>>();

    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    private TreeMap<Long, ContentValues> rows(Uri uri) {
        String kind = uri.getPathSegments().get(1);
        TreeMap<Long, ContentValues> rows = kinds.get(kind);
        if (rows == null) {
            rows = new TreeMap<Long, ContentValues>();
            kinds.put(kind, rows);
        }
        return rows;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        long id = nextId++;
        row.put("_id", id);
        rows(uri).put(id, row);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String[] columns = projection != null ? projection : new String[] {"_id", "_data"};
        MatrixCursor cursor = new MatrixCursor(columns);
        TreeMap<Long, ContentValues> rows = rows(uri);
        Iterable<ContentValues> answer = rows.values();
        if (uri.getPathSegments().size() > 3) {
            ContentValues row = rows.get(ContentUris.parseId(uri));
            answer = row == null ? new java.util.ArrayList<ContentValues>() : java.util.Collections.singletonList(row);
        }
        for (ContentValues row : answer) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = row.get(columns[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        return rows(uri).remove(ContentUris.parseId(uri)) == null ? 0 : 1;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
