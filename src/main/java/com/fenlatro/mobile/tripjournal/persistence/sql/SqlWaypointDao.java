/*
 * Reads, counts and saves waypoints, and lists a waypoint's notes, through content providers.
 * Every list query and single lookup shares BY_CREATION, so "first" means earliest created, with
 * the lowest _id breaking ties. Single lookups go through getFirstWaypoint, which takes one row or
 * returns null. saveWaypoint flattens a waypoint, its counters and its optional address into
 * column values and writes back the id that save returns.
 */
package com.fenlatro.mobile.tripjournal.persistence.sql;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.fenlatro.mobile.tripjournal.model.LocationData;
import com.fenlatro.mobile.tripjournal.model.Waypoint;
import com.fenlatro.mobile.tripjournal.persistence.MediaDao;
import com.fenlatro.mobile.tripjournal.persistence.MediaExportDao;
import com.fenlatro.mobile.tripjournal.persistence.NoteDao;
import com.fenlatro.mobile.tripjournal.persistence.StatisticsDao;
import com.fenlatro.mobile.tripjournal.persistence.TripDao;
import com.fenlatro.mobile.tripjournal.persistence.WaypointDao;

/**
 * Waypoint DAO over the waypoint content provider; waypoints are ordered by creation time.
 */
public class SqlWaypointDao extends BaseSqlDao implements WaypointDao {

	/**
	 * Created first, then _id, so waypoints with equal Created values still come out in a fixed
	 * order.
	 */
	private static final String BY_CREATION = "Created ASC, _id ASC";

	private TripDao tripDao;
	private StatisticsDao statisticsDao;
	private NoteDao noteDao;
	private MediaDao pictureDao;
	private MediaExportDao mediaExportDao;

	/**
	 * Constructor
	 * @param contentResolver - content resolver
	 */
	public SqlWaypointDao(ContentResolver contentResolver) {
		super(contentResolver);
	}

	@Override
	public Cursor getWaypoints(int tripId) {
		// The caller owns the returned cursor and must close it.
		return contentResolver.query(ContentProviderBase.WaypointMetadata.CONTENT_URI, null, "TripId=?",
				new String[] {String.valueOf(tripId)}, BY_CREATION);
	}

	@Override
	public Waypoint getFirstWaypointHavingLocationInformation(int tripId) {
		// Rows whose Accuracy is -1 are skipped.
		return getFirstWaypoint("TripId=? AND Accuracy<>-1", new String[] {String.valueOf(tripId)});
	}

	@Override
	public Waypoint getWaypoint(int id) {
		// The _id filter matches at most one row, so the ordering matters only to the shared
		// helper.
		return getFirstWaypoint("_id=?", new String[] {String.valueOf(id)});
	}

	@Override
	public Waypoint getFirstWaypointForTrip(int tripId) {
		return getFirstWaypoint("TripId=?", new String[] {String.valueOf(tripId)});
	}

	private Waypoint getFirstWaypoint(String selection, String[] selectionArgs) {
		Cursor c = null;
		try {
			c = contentResolver.query(ContentProviderBase.WaypointMetadata.CONTENT_URI, null, selection,
					selectionArgs, BY_CREATION + " LIMIT 1");
			return c.moveToFirst() ? ObjectMapper.mapWaypoint(c) : null;
		} finally {
			releaseCursor(c);
		}
	}

	@Override
	public int getWaypointCount(int tripId) {
		return getCount(ContentProviderBase.WaypointMetadata.WAYPOINT_COUNT_URI, "TripId=?",
				new String[] {String.valueOf(tripId)});
	}

	@Override
	public Cursor getWaypointNotes(int waypointId) {
		// Notes are ordered by Created alone, with no _id tie-break.
		return contentResolver.query(ContentProviderBase.NoteMetadata.CONTENT_URI, null, "WaypointId=?",
				new String[] {String.valueOf(waypointId)}, "Created ASC");
	}

	@Override
	public Waypoint saveWaypoint(Waypoint waypoint) {
		ContentValues values = new ContentValues();
		putTrackValues(values, waypoint);
		values.put("Created", toMillis(waypoint.getCreated()));
		values.put("DefaultPictureNameCounter", waypoint.getDefaultPictureCounter());
		values.put("DefaultNoteNameCounter", waypoint.getDefaultNoteCounter());
		values.put("DefaultPictureThumbMagic", waypoint.getDefaultPictureThumbMagic());
		values.put("DefaultPicturePosition", waypoint.getDefaultPicturePosition());
		// The boolean is stored as 1 or 0.
		values.put("Current", waypoint.isCurrent() ? 1 : 0);
		values.put("PICTURE_NUMBER", waypoint.getNumberOfPictures());
		values.put("NOTE_NUMBER", waypoint.getNumberOfNotes());
		// With no location data, the STREET, CITY and COUNTRY columns are left out of the values
		// rather than set to null.
		LocationData loc = waypoint.getLocation();
		if (loc != null) {
			values.put("STREET", loc.getStreet());
			values.put("CITY", loc.getCity());
			values.put("COUNTRY", loc.getCountry());
		}
		// The id from save replaces the waypoint's id, and the same object is returned.
		waypoint.setId(save(ContentProviderBase.WaypointMetadata.CONTENT_URI, waypoint.getId(), values));
		return waypoint;
	}

	public void setTripDao(TripDao tripDao) {
		this.tripDao = tripDao;
	}

	public void setStatisticsDao(StatisticsDao statisticsDao) {
		this.statisticsDao = statisticsDao;
	}

	public void setNoteDao(NoteDao noteDao) {
		this.noteDao = noteDao;
	}

	public void setPictureDao(MediaDao pictureDao) {
		this.pictureDao = pictureDao;
	}

	public void setMediaExportDao(MediaExportDao mediaExportDao) {
		this.mediaExportDao = mediaExportDao;
	}
}
