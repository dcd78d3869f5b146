/*
 * Exposes the Settings table through a content provider with a single URI pattern,
 * settings/<number>, under its own authority. Query and update act on the Settings table, while
 * insert and delete do nothing and return null and 0. The dbManager they use comes from
 * ContentProviderBase. A static explainQuery helper logs SQLite's query plan for a fixed
 * TrackRoute query.
 */
package com.fenlatro.mobile.tripjournal.persistence.sql;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.fenlatro.mobile.tripjournal.common.LoggingUtil;

import java.util.HashMap;

public class AppSettingsContentProvider extends ContentProviderBase {

	private static final String AUTH = "com.fenlatro.provider.lite.Settings";

	private static final int SETTINGS = 3;

	private static final UriMatcher uriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);

	private static HashMap<String, String> appSettingsProjectionMap;

	static {
		// The # matches any numeric segment, but query and update never read that number, so every
		// settings/<n> URI reaches the same table.
		uriMatcher.addURI(AUTH, "settings/#", SETTINGS);
		appSettingsProjectionMap = new HashMap<String, String>();
		appSettingsProjectionMap.put("_id", "_id");
		appSettingsProjectionMap.put("ServerURL", "ServerURL");
		appSettingsProjectionMap.put("Username", "Username");
		appSettingsProjectionMap.put("UserPassword", "UserPassword");
		appSettingsProjectionMap.put("AppName", "AppName");

		appSettingsProjectionMap.put("AppVersion", "AppVersion");
		// Putting ServerURL a second time replaces the earlier entry with the same value, so the
		// map does not change.
		appSettingsProjectionMap.put("ServerURL", "ServerURL");
		appSettingsProjectionMap.put("EncryptionKey", "EncryptionKey");
		appSettingsProjectionMap.put("DefaultTripNameCounter", "DefaultTripNameCounter");

		}

	/**
	 * An explain query plan statement returns rows with a detail column; each row's detail is
	 * written to the log at warning level.
	 */
	public static void explainQuery() {
		SQLiteDatabase db = dbManager.getWritableDatabase();
		String sql = "explain query plan select * from TrackRoute where accuracy>=0 and tripId =1 order by created desc";

		Cursor c = db.rawQuery(sql, null);

		// On an empty result moveToFirst is false, so nothing is logged, and the cursor is still
		// closed.
		if (c.moveToFirst()) {
			while (!c.isAfterLast()) {
				String s = "";
				s += " detail: " + c.getString(c.getColumnIndex("detail"));
				LoggingUtil.w("ContentProviderBase", s + "\n");
				c.moveToNext();
			}
		}
		c.close();

	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
		case SETTINGS:
			return "vnd.android.cursor.item/vnd.trip.settings";
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		switch (uriMatcher.match(uri)) {
		case SETTINGS:
			qb.setTables("Settings");
			// Column names in the caller's projection are resolved through this map.
			qb.setProjectionMap(appSettingsProjectionMap);

			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// The caller's sortOrder is ignored, so rows come back in whatever order SQLite produces.
		String orderBy = null;

		SQLiteDatabase db = dbManager.getReadableDatabase();

		Cursor c = qb.query(db, projection, selection, selectionArgs, null,
				null, orderBy);
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {

		SQLiteDatabase db = dbManager.getWritableDatabase();
		int count;
		switch (uriMatcher.match(uri)) {
		case SETTINGS:
			// where and whereArgs are passed through unchanged, so a null where updates every
			// Settings row; the returned count is the number of rows changed.
			count = db.update("Settings", values, where, whereArgs);

			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return count;

	}

}
