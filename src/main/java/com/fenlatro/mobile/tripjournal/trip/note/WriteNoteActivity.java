package com.fenlatro.mobile.tripjournal.trip.note;

import android.app.Activity;

/**
 * Writes a note.
 */
public class WriteNoteActivity extends Activity {
}
