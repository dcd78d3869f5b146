package com.fenlatro.mobile.tripjournal.common;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Releases cursors, bitmaps and memory that the screens and exporters no longer need.
 */
public class CleanupUtils {

	private static final String TAG = "CleanupUtils";

	/**
	 * Closes the cursor; null or an already closed cursor is ignored.
	 */
	public static void cleanupCursor(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	/**
	 * Asks the virtual machine to free the memory that is no longer referenced.
	 */
	public static void releaseMemory() {
		System.gc();
		System.runFinalization();
	}

	/**
	 * Removes the drawable of the image view, recycling its bitmap when asked.
	 */
	public static void recycleImageView(ImageView imageView, boolean recycleBitmap) {
		if (imageView == null) {
			return;
		}
		Drawable drawable = imageView.getDrawable();
		imageView.setImageDrawable(null);
		if (drawable instanceof BitmapDrawable) {
			recycleDrawable((BitmapDrawable) drawable, recycleBitmap);
		}
	}

	/**
	 * Detaches the drawable from its view, recycling its bitmap when asked.
	 */
	public static void recycleDrawable(BitmapDrawable drawable, boolean recycleBitmap) {
		if (drawable == null) {
			return;
		}
		drawable.setCallback(null);
		Bitmap bitmap = drawable.getBitmap();
		if (recycleBitmap && bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}

	/**
	 * Sleeps for the given milliseconds; an interruption is only logged.
	 */
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException ex) {
			LoggingUtil.d(TAG, "Sleep interrupted", ex);
		}
	}
}
