package com.fenlatro.mobile.tripjournal.trip.note;

import android.app.Activity;

/**
 * Lists the notes of a trip.
 */
public class NotesListActivity extends Activity {
}
