package com.fenlatro.mobile.tripjournal.trip.note;

import android.app.Activity;

/**
 * Shows a note.
 */
public class NoteViewActivity extends Activity {
}
