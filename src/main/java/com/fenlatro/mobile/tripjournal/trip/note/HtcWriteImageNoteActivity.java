package com.fenlatro.mobile.tripjournal.trip.note;

import android.app.Activity;

/**
 * Writes a note by hand, as an image, on HTC phones.
 */
public class HtcWriteImageNoteActivity extends Activity {
}
