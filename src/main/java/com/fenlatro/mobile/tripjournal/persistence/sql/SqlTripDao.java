/*
 * Reads, counts and saves trips through the trip content provider. Lookups go through
 * getFirstTrip, which takes the first row of a filtered, sorted query and maps it, or returns null
 * when nothing matches. Counts go to the provider's count URI with an optional State filter.
 * saveTrip flattens a trip into column values and writes back the id that save returns, and the
 * DAO fields are filled only through the setters.
 */
package com.fenlatro.mobile.tripjournal.persistence.sql;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.fenlatro.mobile.tripjournal.model.Trip;
import com.fenlatro.mobile.tripjournal.persistence.ApplicationSettingsDao;
import com.fenlatro.mobile.tripjournal.persistence.MediaDao;
import com.fenlatro.mobile.tripjournal.persistence.MediaExportDao;
import com.fenlatro.mobile.tripjournal.persistence.NoteDao;
import com.fenlatro.mobile.tripjournal.persistence.StatisticsDao;
import com.fenlatro.mobile.tripjournal.persistence.TrackDao;
import com.fenlatro.mobile.tripjournal.persistence.TripDao;
import com.fenlatro.mobile.tripjournal.persistence.WaypointDao;

/**
 * Trip DAO over the trip content provider.
 */
public class SqlTripDao extends BaseSqlDao implements TripDao {

	private NoteDao noteDao;
	private MediaDao pictureDao;
	private StatisticsDao statisticsDao;
	private WaypointDao waypointDao;
	private TrackDao trackDao;
	private MediaExportDao mediaExportDao;
	private ApplicationSettingsDao applicationSettingsDao;

	/**
	 * Constructor
	 * @param contentResolver - content resolver
	 */
	public SqlTripDao(ContentResolver contentResolver) {
		super(contentResolver);
	}

	@Override
	public Trip getTrip(int id) {
		return getFirstTrip("_id=?", new String[] {String.valueOf(id)}, null);
	}

	@Override
	public Trip getCurrentTrip() {
		// Several trips may be open; the one with the highest _id is taken.
		return getFirstTrip("State=?", new String[] {String.valueOf(Trip.STATE_OPEN)}, "_id DESC LIMIT 1");
	}

	/**
	 * The cursor is released in finally whether mapping succeeds or throws.
	 */
	private Trip getFirstTrip(String selection, String[] selectionArgs, String sortOrder) {
		Cursor c = null;
		try {
			c = contentResolver.query(ContentProviderBase.TripMetadata.CONTENT_URI, null, selection,
					selectionArgs, sortOrder);
			return c.moveToFirst() ? ObjectMapper.mapTrip(c) : null;
		} finally {
			releaseCursor(c);
		}
	}

	@Override
	public int getTripCount() {
		// There is no selection, so every trip is counted whatever its State.
		return getCount(ContentProviderBase.TripMetadata.TRIP_COUNT_URI, null, null);
	}

	@Override
	public int getArchivedTripCount() {
		return getCount(ContentProviderBase.TripMetadata.TRIP_COUNT_URI, "State=?",
				new String[] {String.valueOf(Trip.STATE_ARCHIVED)});
	}

	@Override
	public Trip saveTrip(Trip trip) {
		// Puts all thirteen columns on every save; StartDate and EndDate go through toMillis.
		ContentValues values = new ContentValues();
		values.put("Name", trip.getName());
		values.put("DefaultPictureNameCounter", trip.getDefaultPictureCounter());
		values.put("DefaultVideoNameCounter", trip.getDefaultVideoCounter());
		values.put("DefaultWaypointNameCounter", trip.getDefaultWaypointCounter());
		values.put("DefaultNoteNameCounter", trip.getDefaultNoteCounter());
		values.put("StartDate", toMillis(trip.getStartDate()));
		values.put("EndDate", toMillis(trip.getEndDate()));
		values.put("PicturesNumber", trip.getNumberOfPictures());
		values.put("WaypointsNumber", trip.getNumberOfWaypoints());
		values.put("DefaultPicturePosition", trip.getDefaultPicturePosition());
		values.put("DefaultPictureThumbMagic", trip.getDefaultPictureThumbMagic());
		values.put("State", trip.getState());
		// getImportStatus must not be null, as toString is called on it; the status is stored as
		// text.
		values.put("ImportStatus", trip.getImportStatus().toString());
		// The id returned by save replaces the trip's id, so the same object comes back carrying
		// its stored id.
		trip.setId(save(ContentProviderBase.TripMetadata.CONTENT_URI, trip.getId(), values));
		return trip;
	}

	/**
	 * Collaborators are injected through these setters after construction; the constructor sets
	 * none of them.
	 */
	public void setNoteDao(NoteDao noteDao) {
		this.noteDao = noteDao;
	}

	public void setPictureDao(MediaDao pictureDao) {
		this.pictureDao = pictureDao;
	}

	public void setStatisticsDao(StatisticsDao statisticsDao) {
		this.statisticsDao = statisticsDao;
	}

	public void setWaypointDao(WaypointDao waypointDao) {
		this.waypointDao = waypointDao;
	}

	public void setTrackDao(TrackDao trackDao) {
		this.trackDao = trackDao;
	}

	public void setMediaExportDao(MediaExportDao mediaExportDao) {
		this.mediaExportDao = mediaExportDao;
	}

	public void setApplicationSettingsDao(ApplicationSettingsDao applicationSettingsDao) {
		this.applicationSettingsDao = applicationSettingsDao;
	}
}
