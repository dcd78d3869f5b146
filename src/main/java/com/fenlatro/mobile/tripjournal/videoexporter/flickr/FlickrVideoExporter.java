/*
 * Uploads one video to Flickr as a VideoExporter specialised with FlickrClient and
 * FlickrExportContext. prepareExport creates an album for the trip and keeps its id in
 * photoAlbumId, which upload then passes to the client with the visibility flag; before
 * prepareExport runs the id is null. upload stores the returned URL in the inherited videoUrl,
 * turns each failure into a handleException report plus stopIt, always cleans up, and notifies
 * success only while isRunning holds. forceInterruption cancels a running client upload before the
 * base interruption.
 */
package com.fenlatro.mobile.tripjournal.videoexporter.flickr;

import android.content.Context;

import com.aetrion.flickr.FlickrException;
import com.fenlatro.mobile.tripjournal.common.CleanupUtils;
import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.exporter.ExportType;
import com.fenlatro.mobile.tripjournal.flickr.FlickrAuthenticationManager;
import com.fenlatro.mobile.tripjournal.flickr.FlickrClient;
import com.fenlatro.mobile.tripjournal.flickr.FlickrExportContext;
import com.fenlatro.mobile.tripjournal.model.Picture;
import com.fenlatro.mobile.tripjournal.model.Trip;
import com.fenlatro.mobile.tripjournal.videoexporter.VideoExporter;

public class FlickrVideoExporter extends VideoExporter<FlickrClient, FlickrExportContext> {

    /** An error code for Flickr Service which indicates that the uploaded file size was zero */
    private static final int FILE_SIZE_WAS_ZERO_ERROR_CODE = 4;

    /** An error code for Flickr Service which indicates that the video upload limit has been exceeded */
    private static final int EXCEDEED_VIDEO_UPLOAD_LIMIT_ERROR_CODE = 7;



    private String photoAlbumId;

    public FlickrVideoExporter() {
        super(new FlickrAuthenticationManager());
    }


    @Override
    public void forceInterruption() {
        if (uploadClient != null) {
            uploadClient.cancelVideoUpload();
        }
        super.forceInterruption();
    }


    @Override
    protected void prepareExport(Context context, Trip trip, FlickrExportContext exportContext) throws Exception {
        // The album is named after the trip, stamped with the current time in milliseconds and
        // given the export context's visibility.
        photoAlbumId = uploadClient.createAlbum(trip.getName(), System.currentTimeMillis(), exportContext.isPublic());
    }


    @Override
    protected ExportType getExportType() {
        return ExportType.FLICKR;
    }


    @Override
    protected String upload(Context context, Picture video, FlickrExportContext exportContext) throws Exception {
        try {           
            //Upload the video
            videoUrl = uploadClient.uploadVideo(context, video, exportContext.isPublic(), videoPath, photoAlbumId);
        } catch (FlickrException e) {
            LoggingUtil.e("VideoExporter", "Flickr video upload error.", e);
            String errorMessage = "Technical error while uploading the video to Flickr.";
            // A null error code skips the switch and keeps the generic message; codes "7" and "4"
            // both fall through to "Video upload limit exceeded.", while for example "5" keeps the
            // generic text.
            if (e.getErrorCode() != null) {
                switch (Integer.valueOf(e.getErrorCode())) {
                    case EXCEDEED_VIDEO_UPLOAD_LIMIT_ERROR_CODE:
                    case FILE_SIZE_WAS_ZERO_ERROR_CODE: errorMessage = "Video upload limit exceeded.";
                    break;
                }
            }
            handleException(context, video, errorMessage);
            stopIt = true;
        } catch (Exception e) {
            handleException(context, video, e);
            stopIt = true;
        } catch (OutOfMemoryError e) {
            LoggingUtil.e("VideoExporter", "OOM", e);
            final String errorMessage = "Technical error while uploading the video to Flickr.";
            handleException(context, video, errorMessage);
            stopIt = true;
        } catch (Throwable t) {
            handleException(context, video, t);
            stopIt = true;
        } finally {
            doCleanup();
            CleanupUtils.releaseMemory();
        }
        
        // On a caught failure videoUrl is not reassigned, so the method returns whatever the field
        // held before the call.
        if (isRunning()) {
            notifySuccess();
        }
        return videoUrl;
    }
}
