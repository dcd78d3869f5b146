package com.fenlatro.mobile.tripjournal.persistence.sql;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.fenlatro.mobile.tripjournal.model.LocationData;
import com.fenlatro.mobile.tripjournal.model.Track;

import java.util.Date;

/**
 * Base of the SQL DAOs: they reach the database through the content providers.
 */
public class BaseSqlDao {

	protected ContentResolver contentResolver;

	/**
	 * Constructor
	 * @param contentResolver - content resolver
	 */
	public BaseSqlDao(ContentResolver contentResolver) {
		this.contentResolver = contentResolver;
	}

	/**
	 * Closes the cursor; null is allowed.
	 */
	protected void releaseCursor(Cursor c) {
		if (c != null) {
			c.close();
		}
	}

	/**
	 * Reads the number of matching rows from a count URI, which answers one row with the count
	 * in column 0.
	 */
	protected int getCount(Uri countUri, String selection, String[] selectionArgs) {
		Cursor c = null;
		try {
			c = contentResolver.query(countUri, null, selection, selectionArgs, null);
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			releaseCursor(c);
		}
	}

	/**
	 * Inserts the values as a new row when id is 0 or below, else updates row id.
	 *
	 * @return the row's id
	 */
	protected int save(Uri contentUri, int id, ContentValues values) {
		Uri rowUri = ContentUris.withAppendedId(contentUri, id);
		if (id > 0) {
			contentResolver.update(rowUri, values, null, null);
			return id;
		}
		return Integer.parseInt(contentResolver.insert(rowUri, values).getLastPathSegment());
	}

	/**
	 * The values of a route point shared by route points, waypoints and media; a point without
	 * location gets accuracy -1.
	 */
	protected static void putTrackValues(ContentValues values, Track track) {
		values.put("TripId", track.getTripId());
		values.put("SegmentId", track.getSegmentId());
		values.put("Name", track.getName());
		values.put("ZoomLevel", track.getZoomLevel());
		values.put("TrackType", track.getTrackType().toString());
		LocationData loc = track.getLocation();
		if (loc == null) {
			values.put("Accuracy", -1);
		} else {
			values.put("Accuracy", loc.getAccuracy());
			values.put("Latitude", loc.getGeoLatitude());
			values.put("Longitude", loc.getGeoLongitude());
			values.put("Altitude", loc.getGeoAltitude());
			values.put("SignalType", loc.getSignalType());
		}
	}

	/**
	 * A date as stored: epoch milliseconds, 0 for none.
	 */
	protected static long toMillis(Date date) {
		return date == null ? 0 : date.getTime();
	}
}
