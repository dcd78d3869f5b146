package com.fenlatro.mobile.tripjournal.photo.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileDescriptor;

/**
 * Decodes bitmaps for the whole application.
 */
public class BitmapManager {

	private static final BitmapManager INSTANCE = new BitmapManager();

	private BitmapManager() {
	}

	/**
	 * The single instance.
	 */
	public static BitmapManager instance() {
		return INSTANCE;
	}

	/**
	 * Decodes the file; with inJustDecodeBounds only the bounds are filled in.
	 */
	public Bitmap decodeFileDescriptor(FileDescriptor fd, BitmapFactory.Options options) {
		return BitmapFactory.decodeFileDescriptor(fd, null, options);
	}
}
