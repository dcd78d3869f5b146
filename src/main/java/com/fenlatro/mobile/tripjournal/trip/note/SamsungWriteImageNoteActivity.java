package com.fenlatro.mobile.tripjournal.trip.note;

import android.app.Activity;

/**
 * Writes a note by hand, as an image, on Samsung phones.
 */
public class SamsungWriteImageNoteActivity extends Activity {
}
