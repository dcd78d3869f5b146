package com.fenlatro.mobile.tripjournal.photo.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

/**
 * Bitmap sizing helpers.
 */
public class Util {

	/**
	 * Returns the largest power of two sample size that keeps the smaller side of the image at
	 * least minSideLength (1 when the bounds are unknown or already small).
	 */
	public static int computeSampleSize(BitmapFactory.Options options, int minSideLength) {
		int minSide = Math.min(options.outWidth, options.outHeight);
		int sampleSize = 1;
		if (minSideLength <= 0) {
			return sampleSize;
		}
		while (minSide / (sampleSize * 2) >= minSideLength) {
			sampleSize *= 2;
		}
		return sampleSize;
	}

	/**
	 * Scales the source to fill width x height, keeping its aspect ratio, and crops the centre.
	 */
	public static Bitmap extractMiniThumb(Bitmap source, int width, int height, boolean recycle) {
		if (source == null) {
			return null;
		}
		float scale = Math.max((float) width / source.getWidth(), (float) height / source.getHeight());
		Matrix matrix = new Matrix();
		matrix.setScale(scale, scale);
		matrix.postTranslate((width - source.getWidth() * scale) / 2f, (height - source.getHeight() * scale) / 2f);
		Bitmap miniThumb = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		new Canvas(miniThumb).drawBitmap(source, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
		if (recycle) {
			source.recycle();
		}
		return miniThumb;
	}
}
