/*
 * A bound service exposing an IMediaService binder that scales photos and grabs video frames. Each
 * result is written as a JPEG into APPLICATION_FOLDER/temp, and its canonical path is returned, or
 * null when nothing was produced. scale decodes through fullSizeBitmap, which subsamples by the
 * smaller requested side and, in the two-size form, resizes with a Matrix; compressBitmap then
 * writes and recycles the bitmap. Ordinary errors are logged and yield null, while other
 * Throwables are rethrown as RuntimeException. onUnbind drops the stub, so later binds receive
 * null.
 */
package com.fenlatro.mobile.tripjournal.services;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.fenlatro.mobile.tripjournal.TripJournalApplication;
import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.photo.image.BitmapManager;
import com.fenlatro.mobile.tripjournal.photo.image.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;

public class MediaService extends Service {

	private final static String TAG = "MediaService";
	/**
	 * JPEG quality for video frames; scale uses the caller's quality instead.
	 */
	private static final int PHOTO_QUALITY = 95;
	private IMediaService.Stub pictureScalerStub = new IMediaService.Stub() {

		// With scaleToSquare true, the two-size fullSizeBitmap also resizes to width by height,
		// matched to orientation. With false, the photo is only subsampled by min(width, height).
		@Override
		public String scale(String photo, int width, int height, int quality,
				boolean scaleToSquare) throws RemoteException {
			String ret = null;
			try {
				Bitmap bitmap = null;
				if (scaleToSquare) {
					bitmap = fullSizeBitmap(photo, width, height);
				} else {
					bitmap = fullSizeBitmap(photo, Math.min(width, height));
				}
				if (bitmap != null) {
					File fileDir = new File(
							TripJournalApplication.APPLICATION_FOLDER
									+ "/temp");
					if (!fileDir.exists()) {
						fileDir.mkdirs();
					}

					try {
						// The prefix is the current millisecond time, and createTempFile adds its
						// own unique part, so two calls in the same millisecond get different
						// files.
						File tempFile = File.createTempFile(""
								+ System.currentTimeMillis(), ".jpg", fileDir);
						OutputStream outputStream = new FileOutputStream(tempFile);
						compressBitmap(bitmap, outputStream, quality);
						// The path is taken only after compressBitmap has written and closed the
						// file.
						ret = tempFile.getCanonicalPath();
					} catch (IOException e) {
						LoggingUtil
								.e(TAG,
										"Could not compress the bitmap to temporary file.",
										e);
					}

				} else {
					LoggingUtil.d(TAG,
							"Could not get scaled picture for: " + photo);
				}
			} catch (Exception ex) {
				// A photo that can't be opened makes getPFD return null, so the decode throws and
				// ends here, and scale returns null.
				LoggingUtil.e(TAG, "An unexpected exception has occured.", ex);
			} catch (Throwable ex) {
				// Errors such as OutOfMemoryError are not Exceptions. They are logged and rethrown
				// unchecked, so the call fails instead of returning null.
				LoggingUtil.e(TAG, "An unrecovable exception has occured!", ex);
				throw new RuntimeException(
						"The media service is going to die due to unexpected exception.",
						ex);
			}
			return ret;
		}

		public int getPid() throws RemoteException {
			// Lets a client learn the service's process id.
			return android.os.Process.myPid();
		}

		// Returns the path of a JPEG holding one frame of the video at PHOTO_QUALITY. It returns
		// null when no frame is obtained or the source is rejected with IllegalArgumentException.
		public String getVideoFrame(String videoPath) {
			String ret = null;
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				retriever.setDataSource(videoPath);
				Bitmap bmp = null;
				try {
					// setMode and captureFrame exist only on older platform versions; newer ones
					// throw NoSuchMethodException here.
					retriever.getClass().getMethod("setMode", int.class).invoke(retriever, retriever.getClass().getField("MODE_CAPTURE_FRAME_ONLY").getInt(null));
					bmp = (Bitmap) retriever.getClass().getMethod("captureFrame").invoke(retriever);
				} catch (NoSuchMethodError | ReflectiveOperationException e) {
					// Fall back to reflection when captureFrame is not available
					Method m = MediaMetadataRetriever.class
							.getDeclaredMethod("getFrameAtTime");
					// Failures in this fallback are not caught by the catch above, so they reach
					// the Throwable handler and become a RuntimeException.
					bmp = (Bitmap) m.invoke(retriever);
				}

				if (bmp != null) {
					File fileDir = new File(
							TripJournalApplication.APPLICATION_FOLDER
									+ "/temp");
					if (!fileDir.exists()) {
						fileDir.mkdirs();
					}

					try {
						File tempFile = File.createTempFile(""
								+ System.currentTimeMillis(), ".jpg", fileDir);
						OutputStream outputStream = new FileOutputStream(tempFile);
						compressBitmap(bmp, outputStream, PHOTO_QUALITY);
						ret = tempFile.getCanonicalPath();
					} catch (IOException e) {
						LoggingUtil
								.e(TAG,
										"Could not compress the bitmap to temporary file.",
										e);
					}

				}
			} catch (IllegalArgumentException ex) {
				LoggingUtil.d(TAG, "An exception has occured", ex);
			} catch (Throwable ex) {
				LoggingUtil.e(TAG, "An unrecovable exception has occured!", ex);
				throw new RuntimeException(
						"The media service is going to die due to unexpected exception.",
						ex);
			} finally {
				try {
					// Release errors are only logged, so they never replace the returned path or
					// the exception already in flight.
					retriever.release();
				} catch (RuntimeException | IOException ex) {
					LoggingUtil.d(TAG, "An exception has occured", ex);
				}
			}
			return ret;
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		// Returns null once onUnbind has cleared the stub.
		return pictureScalerStub;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		LoggingUtil
				.e(TAG,
						"Low memory has been received. Probably the service will be closed soon.");
	}

	@Override
	public boolean onUnbind(Intent intent) {
		LoggingUtil.i(TAG, "Service is unbinded now.");
		// After this, onBind returns null, so a later bind gets no usable binder.
		pictureScalerStub = null;
		return super.onUnbind(intent);
	}

	/**
	 * Opens the file read-only, and returns null instead of throwing when it is missing.
	 */
	private ParcelFileDescriptor getPFD(String fname) {
		ParcelFileDescriptor pfd;
		try {
			pfd = ParcelFileDescriptor.open(new File(fname),
					ParcelFileDescriptor.MODE_READ_ONLY);
		}
		// Ignore error if we couldn't open the input picture
		catch (FileNotFoundException e) {
			pfd = null;
		}
		return pfd;
	}

	/**
	 * Decodes in two passes over the same descriptor. The first pass reads only the image bounds.
	 * Util.computeSampleSize then sets inSampleSize from those bounds and minSideLength, where -1
	 * keeps a sample size of 1. The second pass decodes the pixels as ARGB_8888. The descriptor is
	 * closed after the second decode.
	 */
	private Bitmap fullSizeBitmap(String photoPath, int minSideLength)
			throws Exception {
		ParcelFileDescriptor pfdInput = getPFD(photoPath);
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A bounds-only decode fills outWidth and outHeight without allocating pixels, and the
		// sample-size computation needs those sizes.
		options.inJustDecodeBounds = true;
		options.inSampleSize = 1;
		BitmapManager.instance().decodeFileDescriptor(
				pfdInput.getFileDescriptor(), options);

		LoggingUtil.d(TAG, "Source w: " + options.outWidth + ", h: "
				+ options.outHeight);
		if (minSideLength != -1) {
			options.inSampleSize = Util
					.computeSampleSize(options, minSideLength);
		}
		options.inJustDecodeBounds = false;
		options.inDither = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		LoggingUtil.d(TAG, "samplesize = " + options.inSampleSize);
		Bitmap ret = BitmapManager
				.instance().decodeFileDescriptor(pfdInput.getFileDescriptor(),
						options);
		if (ret != null) {
			LoggingUtil.d(TAG,
					"Scaled w: " + ret.getWidth() + ", h: " + ret.getHeight());
		}
		pfdInput.close();
		return ret;
	}

	/**
	 * Writes the bitmap as JPEG and recycles it, so callers must not use the bitmap afterwards.
	 * The finally block closes the stream even when compress throws.
	 */
	private void compressBitmap(Bitmap bitmap, OutputStream outputStream,
			int quality) throws IOException {
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
			// Necessary call to free bitmap memory
			bitmap.recycle();
		} finally {
			if (outputStream != null) {
				outputStream.close();
			}
		}
	}

	/**
	 * Subsamples first, then resizes with a Matrix only when the bitmap is more than 100 px larger
	 * than the target in either dimension. For example, with widthLandscape 600 and heightPortrait
	 * 800, a decoded 1500×2000 portrait is scaled by 0.4 in each axis to 600×800, and a 2000×1500
	 * landscape becomes 800×600.
	 */
	private Bitmap fullSizeBitmap(String photo, int widthLandscape,
			int heightPortrait) throws Exception {
		Bitmap ret = fullSizeBitmap(photo, Math.min(widthLandscape,
				heightPortrait));
		if (ret != null) {
			if (ret.getHeight() - heightPortrait > 100
					|| ret.getWidth() - widthLandscape > 100) {
				int h = heightPortrait;
				int w = widthLandscape;
				// For landscape bitmaps the two targets swap, so the longer target side follows
				// the longer image side.
				if (!(ret.getHeight() >= ret.getWidth())) {
					w = h;
					h = widthLandscape;
				}

				int wd = ret.getWidth();
				int ht = ret.getHeight();

				// create a matrix for the manipulation
				Matrix matrix = new Matrix();
				// resize the bit map
				float scaleWidth = (float) w / wd;
				float scaleHeight = (float) h / ht;
				// The axes are scaled independently, so the output is exactly w by h even if the
				// aspect ratio differs.
				matrix.postScale(scaleWidth, scaleHeight);
				LoggingUtil.d(TAG, "Rescale to: w: " + w + ", h: " + h);
				// recreate the new Bitmap
				Bitmap resizedBitmap = Bitmap.createBitmap(ret, 0, 0, wd, ht,
						matrix, true);
				ret = resizedBitmap;
			}
		}
		return ret;
	}
}
