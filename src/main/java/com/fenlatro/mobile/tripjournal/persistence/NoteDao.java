package com.fenlatro.mobile.tripjournal.persistence;

import android.database.Cursor;

import com.fenlatro.mobile.tripjournal.model.Note;

/**
 * Note data access; the cursors are left to the caller to close.
 */
public interface NoteDao {

	/**
	 * Notes of the trip that belong to no waypoint.
	 */
	public abstract Cursor getTripNotesWithoutWaypointNotes(int tripId);

	public abstract Cursor getWaypointNotes(int tripId, int waypointId);

	/**
	 * Inserts a note whose id is 0 or below, else updates it.
	 */
	public abstract Note saveNote(Note note);
}
