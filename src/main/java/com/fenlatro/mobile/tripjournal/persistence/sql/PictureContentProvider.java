/*
 * Exposes the Media table through content URIs, and each URI decides which columns a query may
 * return and whether one row or many are touched. A static UriMatcher turns each incoming URI into
 * a case code. Query, update, delete and getType switch on that code, and a URI that matches none
 * of them throws IllegalArgumentException. Of the queries, only the single-picture one returns the
 * ThumbData column. Writes notify observers of the URI they changed, and query registers its
 * cursor on the URI it read.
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

public class PictureContentProvider extends ContentProviderBase {
	private static final String TAG = "PictureProvider";

	/**
	 * Maps the fixed authority plus a path to one of the case codes below; with NO_MATCH, any
	 * other URI yields -1 and falls to the default branches.
	 */
	private static final UriMatcher uriMatcher;
	private static final int PICTURES = 1;
	private static final int PICTURE = 2;
	private static final int PICTURES_MINITHUMB = 3;
	private static final int PICTURES_NO_CONTENT = 4;
	private static final int PICTURES_COUNT = 5;

	private static HashMap<String, String> pictureMiniThumbProjectionMap;
	private static HashMap<String, String> pictureProjectionMap;
	private static HashMap<String, String> pictureNoDataProjectionMap;
	private static HashMap<String, String> pictureCountProjectionMap;

	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

		uriMatcher.addURI("com.fenlatro.provider.lite.Picture", "picture", PICTURES);
		uriMatcher.addURI("com.fenlatro.provider.lite.Picture", "picturesminithumb", PICTURES_MINITHUMB);
		// The # wildcard matches only a numeric segment, so a PICTURE URI always carries a numeric
		// id at path index 1, which delete, update and query read back.
		uriMatcher.addURI("com.fenlatro.provider.lite.Picture", "picture/#", PICTURE);
		uriMatcher.addURI("com.fenlatro.provider.lite.Picture", "picturecount", PICTURES_COUNT);
		uriMatcher.addURI("com.fenlatro.provider.lite.Picture", "pictureswithoutcontent", PICTURES_NO_CONTENT);


		// The mini-thumb map lists every requestable column except ThumbData, and the full map
		// adds ThumbData. The no-data map is a copy of the mini-thumb map, so PICTURES and
		// PICTURES_NO_CONTENT return the same columns.
		pictureMiniThumbProjectionMap = new HashMap<String, String>();
		pictureProjectionMap = new HashMap<String, String>();
		pictureNoDataProjectionMap = new HashMap<String, String>();

		pictureMiniThumbProjectionMap.put("_id", "_id");
		pictureMiniThumbProjectionMap.put("TripId", "TripId");
		pictureMiniThumbProjectionMap.put("WaypointId", "WaypointId");
		pictureMiniThumbProjectionMap.put("Name", "Name");
		pictureMiniThumbProjectionMap.put("Comments", "Comments");
		pictureMiniThumbProjectionMap.put("datetaken", "datetaken");

		pictureMiniThumbProjectionMap.put("PositionInTrip", "PositionInTrip");
		pictureMiniThumbProjectionMap.put("mini_thumb_magic", "mini_thumb_magic");
		pictureMiniThumbProjectionMap.put("Accuracy", "Accuracy");
		pictureMiniThumbProjectionMap.put("ZoomLevel", "ZoomLevel");

		pictureMiniThumbProjectionMap.put("Altitude", "Altitude");
		pictureMiniThumbProjectionMap.put("Latitude", "Latitude");
		pictureMiniThumbProjectionMap.put("Longitude", "Longitude");
		pictureMiniThumbProjectionMap.put("SignalType", "SignalType");

		pictureMiniThumbProjectionMap.put("SegmentId", "SegmentId");
		pictureMiniThumbProjectionMap.put("IsVideo", "IsVideo");
		pictureMiniThumbProjectionMap.put("TrackType", "TrackType");
		pictureMiniThumbProjectionMap.put("orientation", "orientation");
		pictureMiniThumbProjectionMap.put("HEIGHT", "HEIGHT");
		pictureMiniThumbProjectionMap.put("WIDTH", "WIDTH");
		pictureMiniThumbProjectionMap.put("FullSizeId", "FullSizeId");
		pictureMiniThumbProjectionMap.put("DefaultForWaypoint", "DefaultForWaypoint");
		pictureMiniThumbProjectionMap.put("DefaultForTrip", "DefaultForTrip");

		pictureMiniThumbProjectionMap.put("StoreInFile", "StoreInFile");
		pictureMiniThumbProjectionMap.put("ThumbFile", "ThumbFile");

		pictureProjectionMap.putAll(pictureMiniThumbProjectionMap);
		pictureProjectionMap.put("ThumbData", "ThumbData");

		pictureNoDataProjectionMap.putAll(pictureMiniThumbProjectionMap);

		pictureCountProjectionMap = new HashMap<String, String>();
		// A caller asking for the column "count" gets count(*), so a PICTURES_COUNT query yields
		// one row holding the number of matching rows.
		pictureCountProjectionMap.put("count", "count(*)");
	}


	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		SQLiteDatabase db = dbManager.getWritableDatabase();
		int count;
		switch (uriMatcher.match(uri)) {
		case PICTURES:
			count = db.delete("Media", where, whereArgs);
			break;

		case PICTURE:
			// The caller's clause is wrapped in parentheses after the id test. For id 7 and where
			// "Name=?" the clause becomes "_id=7 AND (Name=?)", so an OR inside it cannot reach
			// rows with another id.
			String pId = uri.getPathSegments().get(1);
			count = db.delete("Media",
					"_id=" + pId
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Runs even when no row was deleted, so observers of this URI hear of every delete call.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		String s;
		// Only a single-id URI reports an item type; the mini-thumb, no-content and count URIs
		// report the same directory type as the plain list.
		switch (uriMatcher.match(uri)) {
		case PICTURES:
			s = "vnd.android.cursor.dir/vnd.trip.picture";
			break;

		case PICTURE:
			s = "vnd.android.cursor.item/vnd.trip.picture";
			break;
		case PICTURES_MINITHUMB:
			s = "vnd.android.cursor.dir/vnd.trip.picture";
			break;
		case PICTURES_NO_CONTENT:
			s = "vnd.android.cursor.dir/vnd.trip.picture";
			break;
		case PICTURES_COUNT:
			s = "vnd.android.cursor.dir/vnd.trip.picture";
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return s;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {

		// Only a URI of the form picture/<id> is accepted; the id in it is ignored and the new row
		// id comes from the database.
		if (uriMatcher.match(uri) != PICTURE)
			throw new IllegalArgumentException("Unknown URI " + uri);

		ContentValues values;
		if (initialValues != null)
			values = new ContentValues(initialValues);
		else
			values = new ContentValues();

		SQLiteDatabase db = dbManager.getWritableDatabase();
		// "Name" is the null column hack: with empty values SQLite still gets that column set to
		// NULL, so an empty insert creates a row. A result of -1 or 0 is treated as failure.
		long rowId = db.insert("Media", "Name", values);
		if (rowId <= 0)
			throw new SQLException("Failed to insert picture " + values.getAsString("Name"));

		// The returned URI is built from PictureMetadata.CONTENT_URI and the new row id, not from
		// the URI passed in.
		Uri pUri = ContentUris.withAppendedId(PictureMetadata.CONTENT_URI, rowId);
		getContext().getContentResolver().notifyChange(pUri, null);
		return pUri;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = SQLBuilderFactory.createSQLBuilder();
		switch (uriMatcher.match(uri)) {
		case PICTURES:
			qb.setTables("Media");
			qb.setProjectionMap(pictureNoDataProjectionMap);
			break;
		case PICTURE:
			qb.setTables("Media");
			qb.setProjectionMap(pictureProjectionMap);
			// The builder combines this id condition with the caller's selection, so only that row
			// can match.
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		case PICTURES_MINITHUMB:
			qb.setTables("Media");
			qb.setProjectionMap(pictureMiniThumbProjectionMap);
			break;
		case PICTURES_NO_CONTENT:
			qb.setTables("Media");
			qb.setProjectionMap(pictureNoDataProjectionMap);
			break;
		case PICTURES_COUNT:
			qb.setTables("Media");
			qb.setProjectionMap(pictureCountProjectionMap);
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		String orderBy;
		if (TextUtils.isEmpty(sortOrder))
			orderBy = "DateTaken ASC";
		else
			orderBy = sortOrder;

		SQLiteDatabase db = dbManager.getReadableDatabase();
		Cursor c = qb.query(
				db,
				projection,
				selection,
				selectionArgs, null, /* no group */
				null, /* no filter */
				orderBy);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		SQLiteDatabase db = dbManager.getWritableDatabase();
		int count;
		switch (uriMatcher.match(uri)) {
		case PICTURES:
			count = db.update("Media", values, where, whereArgs);
			break;

		case PICTURE:
			String pId = uri.getPathSegments().get(1);
			// Uses the same id-plus-caller-clause rule as delete; the where arguments bind only to
			// the caller's clause, since the id is written into the SQL text.
			count = db.update("Media", values, "_id=" + pId
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

}
