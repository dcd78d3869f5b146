/*
 * Serves the Contact table through a content provider with three URI shapes under one authority:
 * contact for the whole table, contact/<id> for one row, and contactcount for a row count. Query
 * resolves columns through one of two projection maps and registers the request URI for change
 * notifications. Delete and update notify that same URI, so cursors obtained from it are
 * refreshed. Insert accepts only the single-row shape and answers with a URI built from the new
 * row id.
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

public class ContactContentProvider extends ContentProviderBase {

	private static final int CONTACTS = 1;

	private static final int CONTACT = 2;

	private static final int CONTACTS_COUNT = 3;

	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	private static HashMap<String, String> contactProjectionMap;
	private static HashMap<String, String> contactCountProjectionMap;

	static {
		uriMatcher.addURI("com.fenlatro.provider.lite.Contact", "contact", CONTACTS);
		uriMatcher.addURI("com.fenlatro.provider.lite.Contact", "contactcount", CONTACTS_COUNT);
		uriMatcher.addURI("com.fenlatro.provider.lite.Contact", "contact/#", CONTACT);

		contactProjectionMap = new HashMap<String, String>();
		contactCountProjectionMap = new HashMap<String, String>();
		// The count map turns the column name "1" into count(*), so a caller asks contactcount for
		// the projection {"1"} and reads one row holding the number of contacts.
		contactCountProjectionMap.put("1", "count(*)");

		contactProjectionMap.put("_id", "_id");
		contactProjectionMap.put("FirstName", "FirstName");
		contactProjectionMap.put("LastName", "LastName");
		contactProjectionMap.put("Email", "Email");
		contactProjectionMap.put("Type", "Type");
		contactProjectionMap.put("TripIds", "TripIds");
		contactProjectionMap.put("DisplayName", "DisplayName");
		contactProjectionMap.put("ContactPhoneId", "ContactPhoneId");

	}


	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		SQLiteDatabase db = dbManager.getWritableDatabase();
		int count;
		switch (uriMatcher.match(uri)) {
		case CONTACTS:
			count = db.delete("Contact", where, whereArgs);
			break;
		case CONTACT:
			// Segment 0 is "contact", so segment 1 is the id; UriMatcher has already ensured it is
			// numeric.
			String contactID = uri.getPathSegments().get(1);
			// The caller's where is wrapped in parentheses and ANDed onto the id test, so an OR
			// inside it cannot reach other rows. Example: contact/5 with where "Type=?" deletes
			// with "_id=5 AND (Type=?)".
			count = db.delete("Contact", "_id=" + contactID
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// The notification goes out even when count is 0.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;

	}

	@Override
	public String getType(Uri uri) {
		String rc = null;
		switch (uriMatcher.match(uri)) {
		case CONTACTS:
			rc = "vnd.android.cursor.dir/vnd.contact";
			break;
		case CONTACTS_COUNT:
			// The count URI reports the directory type, the same as the whole table.
			rc = "vnd.android.cursor.dir/vnd.contact";
			break;
		case CONTACT:
			rc = "vnd.android.cursor.item/vnd.contact";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return rc;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		// Only contact/<id> is accepted, but the id in it is not used; the new row id comes from
		// the database.
		switch (uriMatcher.match(uri)) {
		case CONTACT:
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		ContentValues values;

		if (initialValues != null) {
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}

		SQLiteDatabase db = dbManager.getWritableDatabase();
		// "Email" is the null-column hack: if values is empty, SQLite still receives one column
		// and Email is stored as NULL.
		long rowId = db.insert("Contact", "Email", values);
		// SQLiteDatabase.insert returns -1 on failure, which falls through to the SQLException
		// below.
		if (rowId > 0) {
			// The returned URI is built from ContactMetadata.CONTENT_URI, not from the URI that
			// was passed in.
			Uri contactUri = ContentUris.withAppendedId(ContactMetadata.CONTENT_URI, rowId);
			getContext().getContentResolver().notifyChange(contactUri, null);
			return contactUri;
		}
		throw new SQLException("Failed to insert contact "
				+ values.getAsString("Email"));

	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		SQLiteQueryBuilder qb = SQLBuilderFactory.createSQLBuilder();

		switch (uriMatcher.match(uri)) {
		case CONTACTS:
			qb.setTables("Contact");
			qb.setProjectionMap(contactProjectionMap);
			break;
		case CONTACT:
			qb.setTables("Contact");
			qb.setProjectionMap(contactProjectionMap);
			// The id from contact/<id> is added as a WHERE term, which the query builder combines
			// with any selection the caller passes.
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		case CONTACTS_COUNT:
			qb.setTables("Contact");
			qb.setProjectionMap(contactCountProjectionMap);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// If no sort order is specified use the default
		String orderBy;

		if (TextUtils.isEmpty(sortOrder)) {
			// SQLite identifiers are case-insensitive, so "_Id" sorts by the _id column.
			orderBy = "_Id ASC";
		} else {
			orderBy = sortOrder;
		}

		SQLiteDatabase db = dbManager.getReadableDatabase();

		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);

		// Tell the cursor what uri to watch, so it knows when its source data
		// changes
		c.setNotificationUri(getContext().getContentResolver(), uri);

		return c;

	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		SQLiteDatabase db = dbManager.getWritableDatabase();
		int count;
		switch (uriMatcher.match(uri)) {
		case CONTACTS:
			count = db.update("Contact", values, where, whereArgs);
			break;
		case CONTACT:
			String contactID = uri.getPathSegments().get(1);
			// The same id test and parenthesized where as in delete limit the update to one
			// contact.
			count = db.update("Contact", values, "_id"
					+ "=" + contactID
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// As in delete, this fires for the request URI even when no row was updated.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

}
