/*
 * Exposes the Waypoint SQLite table through Android's content-provider interface. A static
 * UriMatcher maps four URI shapes to integer codes: the whole table, one row by numeric id, a row
 * count and a name list. Each CRUD method matches the URI, runs its database call on "Waypoint"
 * through the inherited dbManager, and throws IllegalArgumentException for anything unmatched.
 * Queries limit the readable columns through a projection map chosen per URI and sort by ascending
 * id unless told otherwise. Update and delete notify the content resolver of the URI they were
 * given, and insert notifies the new row's URI, so cursors watching those URIs reload.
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
 * Content provider for waypoints. Encapsulates the DAO to not expose database
 * implementation details to the calling code.
 */
public class WaypointContentProvider extends ContentProviderBase {

    /**
     * Codes returned by uriMatcher for the four accepted URI shapes; every CRUD method switches on
     * them, and any other value, including UriMatcher.NO_MATCH, reaches a default branch that
     * throws.
     */
    private static final int WAYPOINTS = 1;
    private static final int WAYPOINT = 2;
    private static final int WAYPOINTS_COUNT = 3;
    private static final int WAYPOINT_NAMES = 4;
    /** Tag for log messages */
    private static final String TAG = "WaypointProvider";

    private static final UriMatcher uriMatcher;

    /**
     * Projection maps handed to SQLiteQueryBuilder: keys are the column names a caller may request
     * and values are the SQL emitted for them, so the matched URI decides what can be read.
     */
    private static HashMap<String, String> wpProjectionMap;
    private static HashMap<String, String> wpCountProjectionMap;
    private static HashMap<String, String> wpNamesProjectionMap;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.fenlatro.provider.lite.Waypoint", "waypoint", WAYPOINTS);
        uriMatcher.addURI("com.fenlatro.provider.lite.Waypoint", "waypointcount", WAYPOINTS_COUNT);
        uriMatcher.addURI("com.fenlatro.provider.lite.Waypoint", "waypointnames", WAYPOINT_NAMES);        
        // The # wildcard matches only a numeric segment, so "waypoint/5" maps to WAYPOINT while
        // "waypoint/abc" matches nothing and is rejected.
        uriMatcher.addURI("com.fenlatro.provider.lite.Waypoint", "waypoint/#", WAYPOINT);

        wpCountProjectionMap = new HashMap<String, String>();
        // A caller asking the count URI for column "1" gets count(*) in the SQL, so the cursor
        // holds one row with the number of waypoints that pass the selection.
        wpCountProjectionMap.put("1", "count(*)");

        wpNamesProjectionMap = new HashMap<String, String>();
        wpNamesProjectionMap.put("Name", "Name");        
        
        // Identity mapping of the columns readable through WAYPOINTS and WAYPOINT; a column must
        // be listed here before callers can request it by name.
        wpProjectionMap = new HashMap<String, String>();
        wpProjectionMap.put("_id", "_id");
        wpProjectionMap.put("TripId", "TripId");
        wpProjectionMap.put("Name", "Name");
        wpProjectionMap.put("Created", "Created");
        wpProjectionMap.put("Current", "Current");
        wpProjectionMap.put("DefaultPictureNameCounter",
                "DefaultPictureNameCounter");
        wpProjectionMap.put("DefaultNoteNameCounter",
                "DefaultNoteNameCounter");
        wpProjectionMap.put("PICTURE_NUMBER",
                "PICTURE_NUMBER");
        wpProjectionMap.put("Accuracy", "Accuracy");
        wpProjectionMap.put("Latitude", "Latitude");
        wpProjectionMap.put("Longitude", "Longitude");
        wpProjectionMap.put("Altitude", "Altitude");
        wpProjectionMap.put("SignalType", "SignalType");
        wpProjectionMap.put("ZoomLevel", "ZoomLevel");
        wpProjectionMap.put("DefaultPictureThumbMagic", "DefaultPictureThumbMagic");
        wpProjectionMap.put("SegmentId", "SegmentId");
        wpProjectionMap.put("NOTE_NUMBER", "NOTE_NUMBER");
        wpProjectionMap.put("DefaultPicturePosition", "DefaultPicturePosition");
        wpProjectionMap.put("STREET", "STREET");
        wpProjectionMap.put("CITY", "CITY");
        wpProjectionMap.put("COUNTRY", "COUNTRY");
        wpProjectionMap.put("TrackType", "TrackType");
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs
    ) {
        SQLiteDatabase db = dbManager.getWritableDatabase();
        int count;
        switch (uriMatcher.match(uri)
        ) {
            case WAYPOINTS:
                // With a null where, SQLiteDatabase.delete removes every row and returns the
                // number removed.
                count = db.delete("Waypoint", where, whereArgs);
                break;

            case WAYPOINT:
                // For "waypoint/5" the path segments are ["waypoint", "5"], so index 1 is the id;
                // the # pattern ensures it is digits before it is concatenated into SQL.
                String wpId = uri.getPathSegments().get(1);

                // The caller's clause is wrapped in parentheses so an OR inside it cannot widen
                // the match: "_id=5 AND (a=1 OR b=2)" still touches only row 5. whereArgs bind
                // only to placeholders in that clause, because the id is inlined.
                count = db.delete("Waypoint", "_id" + "=" + wpId
                        + (!TextUtils.isEmpty(where)
                        ? " AND (" + where + ')'
                        : ""), whereArgs);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Observers of the changed URI, including cursors returned by query for it, are told to
        // reload; unknown URIs throw before reaching this.
        getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }

    @Override
    public String getType(Uri uri
    ) {
        switch (uriMatcher.match(uri)
        ) {
            case WAYPOINTS:
                return "vnd.android.cursor.dir/vnd.waypoint";
            case WAYPOINT:
                return "vnd.android.cursor.item/vnd.waypoint";
            // The count and names URIs report the same directory type as the full table, although
            // their cursors hold only a count or only names.
            case WAYPOINTS_COUNT:
                return "vnd.android.cursor.dir/vnd.waypoint";
            case WAYPOINT_NAMES:
                return "vnd.android.cursor.dir/vnd.waypoint";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Inserts a new waypoint and returns its content uri.
     */
    @Override
    public Uri insert(Uri uri, ContentValues initialValues
    ) {
        // Only the single-row shape "waypoint/#" is accepted; the numeric id in it is not used,
        // since SQLite assigns the new row's id.
        if (uriMatcher.match(uri)
                != WAYPOINT) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        ContentValues values;
        // A null argument becomes an empty ContentValues so the insert still runs.
        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        SQLiteDatabase db = dbManager.getWritableDatabase();
        // Passing "Name" as the null-column hack lets an empty ContentValues insert a row with
        // Name set to NULL, since SQL cannot insert a row that names no columns.
        long rowId = db.insert("Waypoint", "Name", values);
        // SQLiteDatabase.insert returns -1 on failure; only a positive row id yields a URI,
        // otherwise an SQLException naming the waypoint is thrown.
        if (rowId > 0) {
            // The returned and notified URI is built from WaypointMetadata.CONTENT_URI plus the
            // new id, e.g. id 12 appends "/12" to that base; the URI passed in is not reused.
            Uri wpUri = ContentUris.withAppendedId(WaypointMetadata.CONTENT_URI, rowId);
            getContext().getContentResolver().notifyChange(wpUri, null);
            return wpUri;
        }

        throw new SQLException("Failed to insert waypoint " + values.getAsString("Name"));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder
    ) {
        SQLiteQueryBuilder qb = SQLBuilderFactory.createSQLBuilder();
        // groupBy stays null for every URI, so the count URI aggregates over all rows that pass
        // the selection.
        String groupBy = null;

        switch (uriMatcher.match(uri)
        ) {
            case WAYPOINTS:
                qb.setTables("Waypoint");
                qb.setProjectionMap(wpProjectionMap);
                break;
            case WAYPOINT:
                qb.setTables("Waypoint");
                qb.setProjectionMap(wpProjectionMap);
                // appendWhere puts the id test in the builder's own WHERE, which the query ANDs
                // with the caller's selection, so a selection cannot reach other rows.
                qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
                break;
            case WAYPOINTS_COUNT:
                qb.setTables("Waypoint");
                qb.setProjectionMap(wpCountProjectionMap);
                break;
            case WAYPOINT_NAMES:
                qb.setTables("Waypoint");
                qb.setProjectionMap(wpNamesProjectionMap);
                break;                
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // If no sort order is specified use the default
        String orderBy;
        if (TextUtils.isEmpty(sortOrder)) {
            // SQLite matches column names case-insensitively, so "_Id ASC" sorts by _id; this also
            // applies to the names query, which may order by a column it does not return.
            orderBy = "_Id ASC";
        } else {
            orderBy = sortOrder;
        }
        // Get the database and run the query
        SQLiteDatabase db = dbManager.getReadableDatabase();

        Cursor c = qb.query(db, projection, selection, selectionArgs, groupBy, null, orderBy);

        // Tell the cursor what uri to watch, so it knows when its source data
        // changes
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs
    ) {
        SQLiteDatabase db = dbManager.getWritableDatabase();
        int count;
        switch (uriMatcher.match(uri)
        ) {
            case WAYPOINTS:
                // As with delete, a null where updates every row of the table.
                count = db.update("Waypoint", values, where, whereArgs);
                break;
            case WAYPOINT:
                String wpId = uri.getPathSegments().get(1);

                count = db.update("Waypoint", values, "_id" + "=" + wpId
                        + (!TextUtils.isEmpty(where)
                        ? " AND (" + where + ')'
                        : ""), whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // The notification is sent even when count is 0 and no row changed.
        getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }

}
