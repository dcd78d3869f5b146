/*
 * Keeps one statistics row per trip, read by trip id and rewritten as text columns.
 * updateTrackStatistics loads the current row or a fresh one, asks the track DAO for the trip's
 * last saved route point, and folds the new point in before saving. This needs setTrackDao to be
 * called before updateTrackStatistics. The add and putText helpers let nullable totals start from
 * the first value and be stored as null when unset.
 */
package com.fenlatro.mobile.tripjournal.persistence.sql;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.fenlatro.mobile.tripjournal.model.LocationData;
import com.fenlatro.mobile.tripjournal.model.Track;
import com.fenlatro.mobile.tripjournal.model.TripStatistics;
import com.fenlatro.mobile.tripjournal.persistence.StatisticsDao;
import com.fenlatro.mobile.tripjournal.persistence.TrackDao;

/**
 * Statistics DAO over the trip statistics content provider. Values are stored as text.
 */
public class SqlStatisticsDao extends BaseSqlDao implements StatisticsDao {

	private TrackDao trackDao;

	/**
	 * Constructor
	 * @param contentResolver - content resolver
	 */
	public SqlStatisticsDao(ContentResolver contentResolver) {
		super(contentResolver);
	}

	/**
	 * The stored statistics, or unsaved ones with no points if the trip has none yet.
	 */
	@Override
	public TripStatistics getTripStatistics(int tripId) {
		Cursor c = null;
		try {
			// The trip id selects the row; only the first match is read.
			c = contentResolver.query(ContentProviderBase.TripStatisticsMetadata.CONTENT_URI, null, "TripId=?",
					new String[] {String.valueOf(tripId)}, null);
			if (c.moveToFirst()) {
				return ObjectMapper.mapTripStatistics(c);
			}
		} finally {
			releaseCursor(c);
		}
		// No row yet: counting starts from zero points and segment 0.
		TripStatistics stats = new TripStatistics();
		stats.setTripId(tripId);
		stats.setLastSegment(0);
		stats.setTrackCount(0);
		return stats;
	}

	/**
	 * Counts the point and, when it continues the segment of the trip's last saved point, adds
	 * the way from there: distance, climb or descent, and for recorded points the route distance
	 * and time. Altitudes widen the minimum and maximum.
	 */
	@Override
	public void updateTrackStatistics(Track track) {
		TripStatistics stats = getTripStatistics(track.getTripId());
		// Read before the new point is stored, so it is the previous route point; this method must
		// run before the point itself is saved.
		Track last = trackDao.getLastTrackRoutePoint(track.getTripId());
		LocationData loc = track.getLocation();
		// Every point is counted, with or without a location, and the last segment follows the
		// newest point.
		stats.setTrackCount(stats.getTrackCount() + 1);
		stats.setLastSegment(track.getSegmentId());
		if (loc != null) {
			float altitude = loc.getAltitude();
			// A null bound means no altitude seen yet, so the first located point sets both
			// minimum and maximum.
			if (stats.getMinAltitude() == null || altitude < stats.getMinAltitude()) {
				stats.setMinAltitude(altitude);
			}
			if (stats.getMaxAltitude() == null || altitude > stats.getMaxAltitude()) {
				stats.setMaxAltitude(altitude);
			}
			// Way is only added between consecutive located points of the same segment, so a new
			// segment adds no distance. For example, going from 100 to 112 m adds 12 to DistanceUp
			// and 0 to DistanceDown.
			if (last != null && last.getLocation() != null && last.getSegmentId() == track.getSegmentId()) {
				double way = last.getLocation().distanceTo(loc);
				double climb = altitude - last.getLocation().getAltitude();
				stats.setDistance(add(stats.getDistance(), way));
				stats.setDistanceUp(add(stats.getDistanceUp(), Math.max(climb, 0)));
				stats.setDistanceDown(add(stats.getDistanceDown(), Math.max(-climb, 0)));
				// Only points with type NOT_MANUAL add route distance and time; other points add
				// to the plain distance only.
				if (track.getTrackType() == Track.TrackType.NOT_MANUAL) {
					stats.setAutoRouteDistance(add(stats.getAutoRouteDistance(), way));
					if (track.getCreated() != null && last.getCreated() != null) {
						// The gap in milliseconds between the two creation dates; for example, 30
						// seconds apart adds 30000.
						long time = track.getCreated().getTime() - last.getCreated().getTime();
						stats.setAutoRouteTime(stats.getAutoRouteTime() == null ? time : stats.getAutoRouteTime() + time);
					}
				}
			}
		}
		// Saved on every call, since the count always changes.
		saveTripStatistics(stats);
	}

	@Override
	public TripStatistics saveTripStatistics(TripStatistics stats) {
		ContentValues values = new ContentValues();
		values.put("TripId", stats.getTripId());
		// Numbers are stored as strings; putText turns a null into a null column rather than the
		// text "null".
		values.put("LastSegment", String.valueOf(stats.getLastSegment()));
		values.put("TrackCount", String.valueOf(stats.getTrackCount()));
		putText(values, "AutoRouteTime", stats.getAutoRouteTime());
		putText(values, "AutoRouteDistance", stats.getAutoRouteDistance());
		putText(values, "Distance", stats.getDistance());
		putText(values, "DistanceUp", stats.getDistanceUp());
		putText(values, "DistanceDown", stats.getDistanceDown());
		putText(values, "MinAltitude", stats.getMinAltitude());
		putText(values, "MaxAltitude", stats.getMaxAltitude());
		stats.setId(save(ContentProviderBase.TripStatisticsMetadata.CONTENT_URI, stats.getId(), values));
		return stats;
	}

	private static Double add(Double sum, double value) {
		// A null sum means nothing added yet, so the first value becomes the total.
		return sum == null ? value : sum + value;
	}

	private static void putText(ContentValues values, String column, Object value) {
		values.put(column, value == null ? null : value.toString());
	}

	public void setTrackDao(TrackDao trackDao) {
		this.trackDao = trackDao;
	}
}
