/*
 * Serves one SQLite table, and optionally views, through content URIs. The constructor registers
 * the table and single-row paths with a UriMatcher, and subclasses add count and view paths in
 * their own constructors. Each call matches its URI to a code and picks the table, where clause
 * and arguments from it. Row URIs put "_id=?" first and the id from the path as the first
 * argument, ahead of the caller's clause and arguments. Writes notify observers of the URI, and
 * query cursors are registered for notifications on theirs.
 */
package com.fenlatro.mobile.tripjournal.persistence.sql;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;

/**
 * Content provider over one table: "path" is the whole table, "path/#" one row (the only URI
 * inserts go to), a count URI answers count(*) of the matching rows in column 0, and view URIs
 * read a view.
 */
public abstract class TableContentProvider extends ContentProviderBase {

    /**
     * Match codes returned by uriMatcher for the table, one row and the count URI.
     */
    private static final int ROWS = 1;
    private static final int ROW = 2;
    private static final int COUNT = 3;
    /** View URIs get codes from VIEW on. */
    private static final int VIEW = 10;

    /**
     * Used as the projection map of count queries; it maps the name "1" to count(*).
     */
    private static final HashMap<String, String> countProjectionMap = new HashMap<String, String>();

    static {
        countProjectionMap.put("1", "count(*)");
    }

    private final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private final Uri contentUri;
    private final String table;
    private final String contentType;
    private final String contentItemType;
    private final String defaultSortOrder;
    /**
     * Maps each match code to a view name, filled by addViewUri in registration order.
     */
    private final HashMap<Integer, String> views = new HashMap<Integer, String>();

    /**
     * @param contentUri URI of the whole table
     * @param table table name
     * @param contentType MIME type of the table
     * @param contentItemType MIME type of one row
     * @param defaultSortOrder order of queries that give none
     */
    protected TableContentProvider(Uri contentUri, String table, String contentType,
            String contentItemType, String defaultSortOrder) {
        this.contentUri = contentUri;
        this.table = table;
        this.contentType = contentType;
        this.contentItemType = contentItemType;
        this.defaultSortOrder = defaultSortOrder;
        // UriMatcher paths have no leading slash, so "/trips" is registered as "trips" and
        // "trips/#".
        String path = contentUri.getPath().substring(1);
        uriMatcher.addURI(contentUri.getAuthority(), path, ROWS);
        uriMatcher.addURI(contentUri.getAuthority(), path + "/#", ROW);
    }

    /**
     * Serves the row count of the table at the URI.
     */
    protected void addCountUri(Uri uri) {
        uriMatcher.addURI(uri.getAuthority(), uri.getPath().substring(1), COUNT);
    }

    /**
     * Serves the rows of a view at the URI.
     */
    protected void addViewUri(Uri uri, String view) {
        // The first view gets code 10, the second 11, and so on.
        int code = VIEW + views.size();
        views.put(code, view);
        uriMatcher.addURI(uri.getAuthority(), uri.getPath().substring(1), code);
    }

    /**
     * The where clause of a row URI: its id, and the caller's clause in parentheses.
     */
    private String rowWhere(String where) {
        // Parentheses keep an OR in the caller's clause inside the row filter: "a=1 OR b=2"
        // becomes "_id=? AND (a=1 OR b=2)".
        return "_id=?" + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
    }

    /**
     * The arguments of a row URI's where clause: its id, then the caller's.
     */
    private String[] rowArgs(Uri uri, String[] whereArgs) {
        String[] args = new String[whereArgs != null ? whereArgs.length + 1 : 1];
        // The id is path segment 1, so the table path must be a single segment: "trips/5" yields
        // "5".
        args[0] = uri.getPathSegments().get(1);
        if (whereArgs != null) {
            // The caller's arguments follow the id because "_id=?" is the first placeholder.
            System.arraycopy(whereArgs, 0, args, 1, whereArgs.length);
        }
        return args;
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = dbManager.getWritableDatabase();
        int count;
        switch (uriMatcher.match(uri)) {
            case ROWS:
                count = db.delete(table, where, whereArgs);
                break;
            case ROW:
                count = db.delete(table, rowWhere(where), rowArgs(uri, whereArgs));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Observers of the URI are notified even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        int match = uriMatcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Count and view URIs report the table's type.
        return match == ROW ? contentItemType : contentType;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        if (uriMatcher.match(uri) != ROW) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        ContentValues values = initialValues != null ? new ContentValues(initialValues)
                : new ContentValues();
        SQLiteDatabase db = dbManager.getWritableDatabase();
        // The "_id" null column hack lets an empty value set still insert a row, since SQLite
        // needs at least one column.
        long rowId = db.insert(table, "_id", values);
        // SQLiteDatabase.insert returns -1 on failure, which ends in the SQLException below. The
        // notification goes to the new row's URI, not the one passed in.
        if (rowId > 0) {
            Uri rowUri = ContentUris.withAppendedId(contentUri, rowId);
            getContext().getContentResolver().notifyChange(rowUri, null);
            return rowUri;
        }
        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteQueryBuilder qb = SQLBuilderFactory.createSQLBuilder();
        qb.setTables(table);
        int match = uriMatcher.match(uri);
        switch (match) {
            case ROWS:
                break;
            case ROW:
                // The builder puts this clause before the caller's selection, so the id is
                // prepended to the arguments.
                qb.appendWhere("_id=?");
                selectionArgs = rowArgs(uri, selectionArgs);
                break;
            case COUNT:
                // Count queries read the table itself; only the projection changes.
                qb.setProjectionMap(countProjectionMap);
                break;
            default:
                if (!views.containsKey(match)) {
                    throw new IllegalArgumentException("Unknown URI " + uri);
                }
                // Replaces the table set above with the registered view.
                qb.setTables(views.get(match));
        }
        // An empty or null sort order falls back to the provider default, also on count and view
        // URIs.
        String orderBy = TextUtils.isEmpty(sortOrder) ? defaultSortOrder : sortOrder;
        SQLiteDatabase db = dbManager.getReadableDatabase();
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase db = dbManager.getWritableDatabase();
        int count;
        switch (uriMatcher.match(uri)) {
            case ROWS:
                count = db.update(table, values, where, whereArgs);
                break;
            case ROW:
                count = db.update(table, values, rowWhere(where), rowArgs(uri, whereArgs));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // As with delete, observers are notified whatever the count.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
