/*
 * Turns image bytes or media-store entries into resized JPEG bytes, scaled bitmaps or thumbnails,
 * looks up the paths and durations of stored photos and videos, builds a YouTube source for
 * exported videos, and checks that the media scaling service is reachable. The byte-array methods
 * decode in two passes: first only the bounds, to choose a subsample factor, then the reduced
 * image, which is scaled to the target size. The Uri-based JPEG method resolves the file path
 * through the media store instead, and hands the scaling to the remote media service, reading back
 * the temporary file it writes.
 */
package com.fenlatro.mobile.tripjournal.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;

import com.fenlatro.mobile.tripjournal.exporter.AccountStorage;
import com.fenlatro.mobile.tripjournal.exporter.ExportType;
import com.fenlatro.mobile.tripjournal.model.MediaExport;
import com.fenlatro.mobile.tripjournal.model.Picture;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.photo.image.Util;
import com.fenlatro.mobile.tripjournal.services.IMediaService;
import com.fenlatro.mobile.tripjournal.services.MediaServiceClient;
import com.fenlatro.mobile.tripjournallite.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.text.MessageFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

public class PhotoUtils {

	/**
	 * Returned by getVideoDuration when no duration could be read.
	 */
	public static final int INVALID_VIDEO_DURATION = -1;

	private static final String TAG = "PhotoUtils";
	/**
	 * Matches the first "v=" parameter up to the next '&' or whitespace; the two-character "v="
	 * prefix is cut off after matching.
	 */
	private static final String YOUTUBE_REGEX = "v=[^&\\s]+";
	private static final String YOUTUBE_SRC_FORMAT = "http://www.youtube.com/v/{0}";

	/**
	 * Returns null for null input; otherwise scales to exactly the target size, swapping width and
	 * height for landscape images, and compresses as JPEG at the given quality.
	 */
	public static byte[] getJpegBytes(byte[] imageBytes, int width, int height, int compressionPercent) {
		if (imageBytes == null){
			return null;
		}
		
		BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode only fills the image bounds into options, so the sample size can be
        // chosen without allocating the full-resolution bitmap.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(imageBytes, 0,
                        imageBytes.length, options);
        // The subsample factor comes from those bounds and the smaller target side, so the second
        // decode yields a reduced bitmap that the matrix then scales precisely.
        options.inSampleSize = Util.computeSampleSize(options, Math.min(width, height));
        options.inJustDecodeBounds = false;
        options.inDither = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap photoBitmap = BitmapFactory.decodeByteArray(imageBytes, 0,
                        imageBytes.length, options);

        int newWidth = width;
        int newHeight = height;
        // For landscape images the target is swapped: with 480x640 requested and a 1024x768
        // decode, the target becomes 640x480 and both scale factors are 0.625.
        if (photoBitmap.getHeight() < photoBitmap.getWidth()) {
        	newWidth = height;
        	newHeight = width;
        }

        int imageWidth = photoBitmap.getWidth();
        int imageHeight = photoBitmap.getHeight();
        // Each axis is scaled on its own, so the output is newWidth by newHeight whatever the
        // source proportions.
        float scaleWidth = ((float) newWidth) / imageWidth;
        float scaleHeight = ((float) newHeight) / imageHeight;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap resizedBitmap = Bitmap.createBitmap(photoBitmap, 0, 0, imageWidth,
                        imageHeight, matrix, true);
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        resizedBitmap.compress(Bitmap.CompressFormat.JPEG,
                compressionPercent, bout);
        photoBitmap.recycle();
        resizedBitmap.recycle();
        return bout.toByteArray();
	}

	/**
	 * Decodes and scales the same way as the byte-array getJpegBytes but returns the bitmap
	 * itself, which the caller then owns and is responsible for recycling.
	 */
	public static Bitmap getScaledBitmap(byte[] imageBytes, int width, int height) {
		if (imageBytes == null){
			return null;
		}
		
		BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(imageBytes, 0,
                        imageBytes.length, options);
        options.inSampleSize = Util.computeSampleSize(options, Math.min(width, height));
        options.inJustDecodeBounds = false;
        options.inDither = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap photoBitmap = BitmapFactory.decodeByteArray(imageBytes, 0,
                        imageBytes.length, options);

        // landscape photos get the target dimensions swapped
        int newWidth = width;
        int newHeight = height;
        if (photoBitmap.getHeight() < photoBitmap.getWidth()) {
        	newWidth = height;
        	newHeight = width;
        }

        int imageWidth = photoBitmap.getWidth();
        int imageHeight = photoBitmap.getHeight();
        float scaleWidth = ((float) newWidth) / imageWidth;
        float scaleHeight = ((float) newHeight) / imageHeight;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap resizedBitmap = Bitmap.createBitmap(photoBitmap, 0, 0, imageWidth,
                        imageHeight, matrix, true);
        // createBitmap may return the source itself when no scaling is needed
        if (resizedBitmap != photoBitmap) {
        	photoBitmap.recycle();
        }
		return resizedBitmap;
	}
	
	/**
	 * Decodes a reduced bitmap as above, lets Util.extractMiniThumb build the width-by-height
	 * thumbnail from it, and compresses that thumbnail as JPEG; both bitmaps are recycled after
	 * compression.
	 */
	public static byte[] getMinitThumbBytes(byte[] imageBytes, int width,
			int height, int compressionPercent) {

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);
		options.inSampleSize = Util.computeSampleSize(options, Math.min(width, height));
		options.inJustDecodeBounds = false;
		options.inDither = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		Bitmap photoBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);
		LoggingUtil.d(TAG, "Thumb width: " + photoBitmap.getWidth() + ", height: " + photoBitmap.getHeight());
		Bitmap resizedBitmap = Util.extractMiniThumb(photoBitmap, width, height,false);
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		resizedBitmap.compress(Bitmap.CompressFormat.JPEG, compressionPercent, bout);
		photoBitmap.recycle();
		resizedBitmap.recycle();
		byte[] jpegBytes = bout.toByteArray();
		LoggingUtil.d(TAG, "Thumb size: " + jpegBytes.length);
		return jpegBytes;
	}

	/**
	 * Returns null when the media store has no path for the Uri, when the media service is
	 * unavailable or returns no file, or when any error occurs; errors are logged, not thrown.
	 */
	public static byte[] getJpegBytes(Context context, Uri uri, int imageWidth, 
			int imageHeight, int compressionPercent, boolean fixedSize){
		LoggingUtil.d(TAG, "Start scaling photo for Uri: " + uri);
		String picturePath = null;
        Cursor cMediaStore = null;
        byte[] buffer = null;
        
        try {
        	cMediaStore = MediaStore.Images.Media
                    .query(context.getContentResolver(), uri,
                                    new String[] { MediaStore.Images.Media.DATA });
              if (cMediaStore.moveToNext()) {
                      picturePath = cMediaStore.getString(0); 
              }
        } catch (Exception e) {
        	LoggingUtil.e(TAG, "Could not read the photo file", e);
		}
        finally {
			CleanupUtils.cleanupCursor(cMediaStore);
		}
        LoggingUtil.d(TAG, "Start scaling photo for file: " + picturePath);
                                
        if (picturePath != null) {
        	try {
        		IMediaService service = MediaServiceClient.getService(context);
        		if (service == null) {
        			LoggingUtil.logApplicationMessage("Can not get the media service.");
        		} else {
            		// The service writes the scaled image to a temporary file and returns that
            		// file's name.
            		String tempFileName = service.scale(picturePath, imageWidth, imageHeight, 
            							compressionPercent, fixedSize);
            		if (tempFileName != null) {
            	        LoggingUtil.d(TAG, "Read byte from: " + tempFileName);
            	        
            	        File tempFile = new File(tempFileName);
            	        // The product of the dimensions is only an initial capacity; the stream
            	        // grows if the JPEG is larger.
            	        ByteArrayOutputStream bout = new ByteArrayOutputStream(imageWidth * imageHeight);
            	        FileInputStream in = new FileInputStream(tempFile);
            	        try {
            	            IOUtils.copyLarge(in, bout);
            	            buffer = bout.toByteArray();
            	            bout.close();
            	        } finally {
            	            in.close();
            	            // The temp file is deleted once read, or when the read fails; a failed delete is
            	            // only logged.
            	            boolean deleteTempFile = tempFile.delete();
            	            LoggingUtil.d(TAG, "Deleting temp file: " + tempFileName + ", result: " +
            	        							deleteTempFile);    
            	        }
            		}
        		}
        	} catch (Throwable e){
        		// Catching Throwable makes remote-call failures and I/O errors alike end in a null
        		// result.
        		LoggingUtil.e(TAG, "Remote exception occured:", e);
        	}
			
        }
        return buffer;
	}	
	
	/**
	 * Returns the image file for a media-store id, or null when no row matches; unlike
	 * getVideoPath, exceptions from the query reach the caller.
	 */
	public static File getPhotoFile(Context context, long fullSizeId){
		File result = null;
		
		Cursor cMediaStore = null;
        try {
        	// The id is appended as a path segment, so id 42 becomes the external images Uri
        	// followed by "/42".
        	Uri photoUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        			""+fullSizeId);
                        
        	cMediaStore = MediaStore.Images.Media
                    .query(context.getContentResolver(), photoUri,
                                    new String[] { MediaStore.Images.Media.DATA });
             if (cMediaStore.moveToNext()) {
            	 String picturePath = cMediaStore.getString(0);
            	 result = new File(picturePath);
             }
             
		} finally {
			CleanupUtils.cleanupCursor(cMediaStore);
		}
		

		return result;
	}

	/**
	 * Resolves a media-store video id to its file path through the DATA column; any exception is
	 * logged and yields null.
	 */
	public static String getVideoPath(ContentResolver resolver, long fullSizeId){
		String result = null;
		
		Cursor cMediaStore = null;
        try {
        	Uri videoUri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
        			""+fullSizeId);
                        
        	cMediaStore = MediaStore.Video
                    .query(resolver, videoUri,
                                    new String[] { MediaStore.Video.Media.DATA });
        	
             if (cMediaStore.moveToNext()) 
             {
            	 result = cMediaStore.getString(0);
             }
             
		}
        catch (Exception e) {
        	LoggingUtil.e(TAG, "Could not read the video file", e);
		}
        finally {
			CleanupUtils.cleanupCursor(cMediaStore);
		}
              
        LoggingUtil.d(TAG, "Video file: " + result);
		return result;
	}
	
	/**
	 * Returns the duration in milliseconds as reported by MediaPlayer, or INVALID_VIDEO_DURATION
	 * when the path is missing, the player cannot be created or an error occurs.
	 */
	public static long getVideoDuration(Context context, ContentResolver resolver, long fullSizeId) {
		long videoDuration = INVALID_VIDEO_DURATION;

		String videoPath = PhotoUtils.getVideoPath(resolver, fullSizeId);
		if (videoPath != null) {
			try {
				MediaPlayer mp = MediaPlayer.create(context, Uri.fromFile(new File(videoPath)));
				if (mp != null) {
					videoDuration = mp.getDuration();
					// The player is stopped and released right after reading the duration, so it
					// holds no playback resources.
					mp.stop();
					mp.release();
				}
			} catch (Exception e) {
				LoggingUtil.e(TAG, "Error getting the video duration.", e);
			}
		}

		return videoDuration;
	}

	/**
	 * Finds the public YouTube export of a video for the current YouTube account and turns its
	 * stored link into a source URL; returns null for non-videos, or when there is no link or no
	 * "v=" parameter.
	 */
	public static String getYoutubeSrcForVideo(Picture picture, Context context) {
		String result = null;
		String userName = new AccountStorage(context).getAccount(ExportType.YOUTUBE).getUserName(); 
		if (picture.isVideo()) {
			MediaExport mediaExport = PersistenceClient.getDaoFactory().getMediaExportDao().getPublicMediaExport(picture.getTripId(), 
																picture.getId(), userName, ExportType.YOUTUBE, picture.getWaypointId(), 
																"VIDEO");
			if(mediaExport != null && mediaExport.getAdditionalInformation() != null && mediaExport.getAdditionalInformation() != "")
			{
				String watchLink = mediaExport.getAdditionalInformation();
				String token, temp = null;
				
				// 'watch' links (with a "v=" parameter) are reformatted to the 'v' src pattern
				Pattern oldLink = Pattern.compile(YOUTUBE_REGEX);
				Matcher matcher = oldLink.matcher(watchLink);
				if (matcher.find()) {
						temp = matcher.group();
						token = temp.substring(2, temp.length());
						if (token != null){
							result = MessageFormat.format(YOUTUBE_SRC_FORMAT, token);
						}
				
				}
			}
			
		}
		
		return result;
	}
	
	/**
	 * If the service is reachable, the listener runs at once with a null dialog and 0 as the
	 * button; otherwise a non-cancelable alert is shown whose only button runs the same listener.
	 */
	public static void checkMediaService(Context context, final DialogInterface.OnClickListener onclickListener) {
		IMediaService service = MediaServiceClient.getService(context);
		if (service == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(R.string.Media_service_not_available);
			builder.setCancelable(false);
			builder.setNeutralButton(R.string.Cancel_button_text, onclickListener);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle(android.R.string.dialog_alert_title);
			Dialog dialog = builder.create();
			dialog.show();
		} else {
			if (onclickListener != null) {
				onclickListener.onClick(null, 0);
			}
		}
	}
}
