/*
 * Reads a trip's notes, split into those tied to no waypoint and those of one waypoint, and saves
 * a note by mapping its fields to note columns. Both queries order by Created ascending and return
 * open cursors the caller closes. Saving goes through the base class, which inserts or updates by
 * the note's id and writes the resulting id back.
 */
package com.fenlatro.mobile.tripjournal.persistence.sql;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.fenlatro.mobile.tripjournal.model.Note;
import com.fenlatro.mobile.tripjournal.persistence.NoteDao;
import com.fenlatro.mobile.tripjournal.persistence.TripDao;
import com.fenlatro.mobile.tripjournal.persistence.WaypointDao;

/**
 * Note DAO over the note content provider; notes are ordered by creation time.
 */
public class SqlNoteDao extends BaseSqlDao implements NoteDao {

	private TripDao tripDao;
	private WaypointDao waypointDao;

	/**
	 * Constructor
	 * @param contentResolver - content resolver
	 */
	public SqlNoteDao(ContentResolver contentResolver) {
		super(contentResolver);
	}

	@Override
	public Cursor getTripNotesWithoutWaypointNotes(int tripId) {
		// A note counts as trip-level when its WaypointId is NULL or 0 or below, so notes saved
		// with no waypoint and with a placeholder id both match.
		return contentResolver.query(ContentProviderBase.NoteMetadata.CONTENT_URI, null,
				"TripId=? AND (WaypointId IS NULL OR WaypointId<=0)", new String[] {String.valueOf(tripId)},
				"Created ASC");
	}

	@Override
	public Cursor getWaypointNotes(int tripId, int waypointId) {
		// Matches the trip too, so a waypoint id from another trip yields an empty cursor.
		return contentResolver.query(ContentProviderBase.NoteMetadata.CONTENT_URI, null,
				"TripId=? AND WaypointId=?", new String[] {String.valueOf(tripId), String.valueOf(waypointId)},
				"Created ASC");
	}

	@Override
	public Note saveNote(Note note) {
		ContentValues values = new ContentValues();
		// A null creation date is stored as 0, which puts such notes first in the Created ASC
		// order.
		values.put("Created", toMillis(note.getCreated()));
		values.put("TripId", note.getTripId());
		values.put("WaypointId", note.getWaypointId());
		values.put("Text", note.getText());
		values.put("Image", note.getImage());
		// An id of 0 or below inserts a row; either way the row id is set on the same note that is
		// returned.
		note.setId(save(ContentProviderBase.NoteMetadata.CONTENT_URI, note.getId(), values));
		return note;
	}

	public void setTripDao(TripDao tripDao) {
		this.tripDao = tripDao;
	}

	public void setWaypointDao(WaypointDao waypointDao) {
		this.waypointDao = waypointDao;
	}
}
