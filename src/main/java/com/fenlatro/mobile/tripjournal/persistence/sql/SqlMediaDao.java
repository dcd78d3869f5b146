/*
 * Implements media access by building selections over the picture content provider's list URI and
 * item URI. Each list query passes its int arguments through one helper that turns them into
 * string selection arguments. Single-item lookups go through a helper that maps the first row and
 * closes the cursor, while cursor-returning methods hand the open cursor to the caller. Saving
 * collects the media columns into one set of values and lets the base class choose insert or
 * update by id.
 */
package com.fenlatro.mobile.tripjournal.persistence.sql;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.fenlatro.mobile.tripjournal.model.Picture;
import com.fenlatro.mobile.tripjournal.persistence.MediaDao;
import com.fenlatro.mobile.tripjournal.persistence.TripDao;
import com.fenlatro.mobile.tripjournal.persistence.WaypointDao;

import java.util.ArrayList;
import java.util.List;

/**
 * Media DAO over the picture content provider; items are ordered by the date taken (the
 * provider's default order). Cursors "with data" also hold the thumbnail bytes.
 */
public class SqlMediaDao extends BaseSqlDao implements MediaDao {

	private static final Uri MEDIA_URI = ContentProviderBase.PictureMetadata.CONTENT_URI;
	/**
	 * Each suffix begins with " AND", so it chains after any selection that already has a
	 * condition.
	 */
	private static final String PICTURES = " AND IsVideo=0";
	private static final String VIDEOS = " AND IsVideo=1";
	/**
	 * Requires a real waypoint id as well as the flag, so a default flag on trip-level media does
	 * not count.
	 */
	private static final String DEFAULT_WAYPOINT = " AND WaypointId>0 AND DefaultForWaypoint=1";

	/**
	 * Every column of a media row. The list URI's projection map lacks ThumbData, so the
	 * thumbnail is asked for under an alias, which the query builder lets through.
	 */
	private static final String[] PROJECTION_WITH_DATA = {"_id", "TripId", "WaypointId", "Name", "Comments",
			"datetaken", "PositionInTrip", "mini_thumb_magic", "Accuracy", "ZoomLevel", "Altitude", "Latitude",
			"Longitude", "SignalType", "SegmentId", "IsVideo", "TrackType", "orientation", "HEIGHT", "WIDTH",
			"FullSizeId", "DefaultForWaypoint", "DefaultForTrip", "StoreInFile", "ThumbFile",
			"ThumbData AS ThumbData"};

	private TripDao tripDao;
	private WaypointDao waypointDao;

	/**
	 * Constructor
	 * @param contentResolver - content resolver
	 */
	public SqlMediaDao(ContentResolver contentResolver) {
		super(contentResolver);
	}

	/**
	 * The ints become selection arguments in the order given and must match the order of the ?
	 * placeholders. All list queries go to the list URI.
	 */
	private Cursor query(String[] projection, String selection, String sortOrder, int... args) {
		String[] selectionArgs = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			selectionArgs[i] = String.valueOf(args[i]);
		}
		return contentResolver.query(MEDIA_URI, projection, selection, selectionArgs, sortOrder);
	}

	/**
	 * Maps the first row of the cursor and closes it; null if it has none.
	 */
	private Picture first(Cursor c, boolean withData) {
		try {
			// A cursor with no rows yields null. The cursor is closed even if mapping throws, so
			// callers never get it back.
			return c.moveToFirst() ? ObjectMapper.mapPicture(c, withData) : null;
		} finally {
			releaseCursor(c);
		}
	}

	@Override
	public Picture getMediaItem(int id, boolean withData) {
		// Reuses the item cursor and hands withData to the mapper; the cursor is closed through
		// first.
		return first(getMediaItem(id), withData);
	}

	@Override
	public Cursor getMediaItem(int id) {
		// Null projection asks for every column the provider exposes for one item.
		return contentResolver.query(ContentUris.withAppendedId(MEDIA_URI, id), null, null, null, null);
	}

	@Override
	public Picture getFirstMediaItemHavingLocationInformation(int tripId) {
		// Accuracy<>-1 skips items saved without a location, since putTrackValues stores -1 for
		// them. Appending LIMIT 1 to the sort order relies on the order being the last clause of
		// the built query.
		return first(query(null, "TripId=? AND Accuracy<>-1", "datetaken ASC LIMIT 1", tripId), false);
	}

	@Override
	public Picture getDefaultWaypointMediaItem(int tripId, int waypointId, boolean withData) {
		// withData picks the aliased projection so the thumbnail bytes come back. If a waypoint
		// has several items flagged default, only the earliest taken is returned.
		return first(query(withData ? PROJECTION_WITH_DATA : null,
				"TripId=? AND WaypointId=? AND DefaultForWaypoint=1", "datetaken ASC LIMIT 1", tripId, waypointId),
				withData);
	}

	@Override
	public Cursor getTripMediaItems(int tripId) {
		return query(null, "TripId=?", null, tripId);
	}

	@Override
	public Cursor getTripPictures(int tripId) {
		return query(null, "TripId=?" + PICTURES, null, tripId);
	}

	@Override
	public Cursor getTripVideos(int tripId) {
		return query(null, "TripId=?" + VIDEOS, null, tripId);
	}

	@Override
	public Cursor getMediaItems(int tripId, int waypointId) {
		return query(null, "TripId=? AND WaypointId=?", null, tripId, waypointId);
	}

	@Override
	public Cursor getPictures(int tripId, int waypointId) {
		return query(null, "TripId=? AND WaypointId=?" + PICTURES, null, tripId, waypointId);
	}

	@Override
	public Cursor getVideos(int tripId, int waypointId) {
		return query(null, "TripId=? AND WaypointId=?" + VIDEOS, null, tripId, waypointId);
	}

	@Override
	public Picture getPicture(int tripId, int pictureId) {
		// The trip id is matched too, so an id from another trip gives null.
		return first(query(null, "TripId=? AND _id=?", null, tripId, pictureId), false);
	}

	@Override
	public Picture saveMediaItem(Picture picture, boolean withData) {
		ContentValues values = new ContentValues();
		// Shared route-point columns go in first; the media columns below are added to the same
		// values.
		putTrackValues(values, picture);
		values.put("WaypointId", picture.getWaypointId());
		values.put("Comments", picture.getComment());
		values.put("datetaken", toMillis(picture.getCreated()));
		values.put("mini_thumb_magic", picture.getMiniThumbMagic());
		values.put("orientation", picture.getOrientation());
		values.put("WIDTH", picture.getWidth());
		values.put("HEIGHT", picture.getHeight());
		values.put("PositionInTrip", picture.getPosition());
		values.put("DefaultForWaypoint", picture.isDefaultForWaypoint() ? 1 : 0);
		values.put("DefaultForTrip", picture.isDefaultForTrip() ? 1 : 0);
		values.put("IsVideo", picture.isVideo() ? 1 : 0);
		values.put("FullSizeId", picture.getFullSizeId());
		values.put("StoreInFile", picture.isStoreThumbInFile() ? 1 : 0);
		values.put("ThumbFile", picture.getThumbFile());
		// Without data the thumbnail column is not sent at all, so saving metadata alone does not
		// write ThumbData.
		if (withData) {
			values.put("ThumbData", picture.getData());
		}
		// An id of 0 or below inserts, and the new row id is written back on the same object. For
		// example, id 0 becomes the provider's new id, while id 5 updates row 5 and stays 5.
		picture.setId(save(MEDIA_URI, picture.getId(), values));
		return picture;
	}

	@Override
	public void setDefaultForWaypoint(int pictureId, int tripId, boolean isDefault) {
		ContentValues values = new ContentValues();
		values.put("DefaultForWaypoint", isDefault ? 1 : 0);
		// The TripId condition makes the update match nothing if the picture belongs to another
		// trip. Other items of the waypoint keep their flags.
		contentResolver.update(ContentUris.withAppendedId(MEDIA_URI, pictureId), values, "TripId=?",
				new String[] {String.valueOf(tripId)});
	}

	@Override
	public void deleteMediaItem(int id) {
		contentResolver.delete(ContentUris.withAppendedId(MEDIA_URI, id), null, null);
	}

	@Override
	public Cursor getAllPicturesWithData(int tripId) {
		return query(PROJECTION_WITH_DATA, "TripId=?" + PICTURES, null, tripId);
	}

	@Override
	public Cursor getTripMediaItemsWithData(int tripId) {
		return query(PROJECTION_WITH_DATA, "TripId=?", null, tripId);
	}

	@Override
	public Cursor getMediaItemsWithData(int tripId, int waypointId) {
		return query(PROJECTION_WITH_DATA, "TripId=? AND WaypointId=?", null, tripId, waypointId);
	}

	@Override
	public Cursor getDefaultWaypointPicturesWithData(int tripId) {
		// Counterpart of getDefaultWaypointTotalNumberOfPictures: same selection, with the rows
		// instead of the count.
		return query(PROJECTION_WITH_DATA, "TripId=?" + PICTURES + DEFAULT_WAYPOINT, null, tripId);
	}

	@Override
	public int getTotalNumberOfPictures(int tripId) {
		// Counts through the count URI, which BaseSqlDao reads from column 0 of its single row.
		return getCount(ContentProviderBase.PictureMetadata.PICTURE_COUNT_URI, "TripId=?" + PICTURES,
				new String[] {String.valueOf(tripId)});
	}

	@Override
	public int getDefaultWaypointTotalNumberOfPictures(int tripId) {
		return getCount(ContentProviderBase.PictureMetadata.PICTURE_COUNT_URI, "TripId=?" + PICTURES + DEFAULT_WAYPOINT,
				new String[] {String.valueOf(tripId)});
	}

	@Override
	public List<Integer> getFirstAndLastPicturePositions(int tripId) {
		List<Integer> positions = new ArrayList<Integer>();
		// Sorted by position, the first row is the lowest and the last row is the highest. For
		// example, positions 3, 7, 12 give [3, 12], and a single picture at 4 gives [4, 4].
		Cursor c = query(null, "TripId=?" + PICTURES, "PositionInTrip ASC", tripId);
		try {
			// A trip without pictures skips this and returns the empty list. The column index is
			// looked up once and reused for both rows.
			if (c.moveToFirst()) {
				int column = c.getColumnIndex("PositionInTrip");
				positions.add(c.getInt(column));
				c.moveToLast();
				positions.add(c.getInt(column));
			}
		} finally {
			releaseCursor(c);
		}
		return positions;
	}

	@Override
	public Picture getPictureFromPosition(int tripId, int position) {
		// If two pictures share a position, only the first in the default order is returned.
		return first(query(null, "TripId=? AND PositionInTrip=?" + PICTURES, null, tripId, position), false);
	}

	@Override
	public Picture getLastPhotoTakenForTrip(int tripId) {
		// Descending by date with LIMIT 1 gives the most recently taken picture, or null if the
		// trip has none.
		return first(query(null, "TripId=?" + PICTURES, "datetaken DESC LIMIT 1", tripId), false);
	}

	public void setTripDao(TripDao tripDao) {
		this.tripDao = tripDao;
	}

	public void setWaypointDao(WaypointDao waypointDao) {
		this.waypointDao = waypointDao;
	}
}
