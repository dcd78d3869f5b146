/*
 * Reads and writes the route points of a trip through the track route content provider, with every
 * query filtered by TripId. Single points come from getFirst, which sorts by creation time with
 * _id as tie-break and keeps the first row, and getCompleteRouteTrack reads the complete-track
 * view in that same order. computeLocationZoomLevel reads the located points of that view and
 * derives a zoom level for a new point. saveTrack writes a point and copies the stored id back
 * onto it.
 */
package com.fenlatro.mobile.tripjournal.persistence.sql;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;

import com.fenlatro.mobile.tripjournal.model.Track;
import com.fenlatro.mobile.tripjournal.newmap.MapUtils;
import com.fenlatro.mobile.tripjournal.persistence.StatisticsDao;
import com.fenlatro.mobile.tripjournal.persistence.TrackDao;
import com.fenlatro.mobile.tripjournal.persistence.WaypointDao;
import com.google.android.maps.GeoPoint;

/**
 * Route point DAO over the track route content provider; points are ordered by creation time.
 */
public class SqlTrackDao extends BaseSqlDao implements TrackDao {

	/** Zoom levels of the map. */
	private static final int MIN_ZOOM_LEVEL = 1;
	private static final int MAX_ZOOM_LEVEL = 21;
	/** Pixels within which two points are drawn on top of each other. */
	private static final int CLOSE_PX = 30;

	private StatisticsDao statisticsDao;
	private WaypointDao waypointDao;

	/**
	 * Constructor
	 * @param contentResolver - content resolver
	 */
	public SqlTrackDao(ContentResolver contentResolver) {
		super(contentResolver);
	}

	/**
	 * The sort order carries LIMIT 1 inside it, because it is passed on as the ORDER BY text. With
	 * no matching row the result is null, and the cursor is released in finally even if mapping
	 * throws.
	 */
	private Track getFirst(String sortOrder, int tripId) {
		Cursor c = null;
		try {
			c = contentResolver.query(ContentProviderBase.TrackRouteMetadata.CONTENT_URI, null, "TripId=?",
					new String[] {String.valueOf(tripId)}, sortOrder);
			return c.moveToFirst() ? ObjectMapper.mapTrack(c) : null;
		} finally {
			releaseCursor(c);
		}
	}

	@Override
	public Track getFirstTrack(int tripId) {
		return getFirst("Created ASC, _id ASC LIMIT 1", tripId);
	}

	@Override
	public Track getLastTrackRoutePoint(int tripId) {
		// Same ordering reversed, so ties on Created go to the highest _id.
		return getFirst("Created DESC, _id DESC LIMIT 1", tripId);
	}

	@Override
	public int getTrackCount(int tripId) {
		return getCount(ContentProviderBase.TrackRouteMetadata.TRACK_COUNT_URI, "TripId=?",
				new String[] {String.valueOf(tripId)});
	}

	@Override
	public Cursor getCompleteRouteTrack(int tripId) {
		// The caller owns the open cursor and must close it.
		return contentResolver.query(ContentProviderBase.TrackRouteMetadata.COMPLETE_TRACK_URI, null, "TripId=?",
				new String[] {String.valueOf(tripId)}, "Created ASC, _id ASC");
	}

	/**
	 * A point is shown from its zoom level on. The new point gets the lowest level at which no
	 * located point of the trip shown at that level lies within CLOSE_PX of it.
	 */
	@Override
	public int computeLocationZoomLevel(Location location, int tripId) {
		// Degrees become the integer microdegrees that GeoPoint uses; for example, 48.137154
		// becomes 48137154.
		GeoPoint point = new GeoPoint((int) Math.round(location.getLatitude() * 1E6),
				(int) Math.round(location.getLongitude() * 1E6));
		// Indexed by zoom level; index 0 is never read.
		boolean[] covered = new boolean[MAX_ZOOM_LEVEL + 1];
		Cursor c = null;
		try {
			c = contentResolver.query(ContentProviderBase.TrackRouteMetadata.COMPLETE_TRACK_URI,
					new String[] {"Latitude", "Longitude", "ZoomLevel"}, "TripId=? AND Accuracy<>-1",
					new String[] {String.valueOf(tripId)}, null);
			while (c.moveToNext()) {
				GeoPoint other = new GeoPoint(c.getInt(0), c.getInt(1));
				// For each point, marks levels from its own ZoomLevel (at least 1) upward until
				// MapUtils.isSecondPointVisible returns false, so one point covers a contiguous
				// run of levels.
				for (int z = Math.max(c.getInt(2), MIN_ZOOM_LEVEL); z <= MAX_ZOOM_LEVEL
						&& MapUtils.isSecondPointVisible(null, z, 0, point, other, 2 * CLOSE_PX, 2 * CLOSE_PX); z++) {
					covered[z] = true;
				}
			}
		} finally {
			releaseCursor(c);
		}
		// The first uncovered level wins: a point covering 3 to 5 and another covering 1 and 2
		// give 6. Level 21 is the fallback even when it is covered.
		for (int z = MIN_ZOOM_LEVEL; z < MAX_ZOOM_LEVEL; z++) {
			if (!covered[z]) {
				return z;
			}
		}
		return MAX_ZOOM_LEVEL;
	}

	@Override
	public Track saveTrack(Track track) {
		ContentValues values = new ContentValues();
		putTrackValues(values, track);
		values.put("Created", toMillis(track.getCreated()));
		values.put("IsSegmentBorder", track.getIsSegmentBoundary());
		track.setId(save(ContentProviderBase.TrackRouteMetadata.CONTENT_URI, track.getId(), values));
		return track;
	}

	public void setStatisticsDao(StatisticsDao statisticsDao) {
		this.statisticsDao = statisticsDao;
	}

	public void setWaypointDao(WaypointDao waypointDao) {
		this.waypointDao = waypointDao;
	}
}
