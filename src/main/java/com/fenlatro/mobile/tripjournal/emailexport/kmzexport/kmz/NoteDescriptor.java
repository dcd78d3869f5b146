/*
 * Plain holder for one note's position, the note count, its text and its creation date.
 */
package com.fenlatro.mobile.tripjournal.emailexport.kmzexport.kmz;

import java.util.Date;

/**
 * Identifies a note.
 * 
 */
public class NoteDescriptor {
	public int		index;

	public int		total;

	public String	text;

	public Date		creation;
}
