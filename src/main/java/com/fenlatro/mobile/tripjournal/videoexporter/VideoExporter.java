/*
 * Template for uploading one video through an authenticated client and recording the result.
 * export() always runs the same steps in order. init loads the video, logs in to obtain
 * uploadClient, opens the trip thumbnail file, loads the trip, resolves the file path and updates
 * the UI. Then login() runs again with error reporting, prepareExport and the upload run, and only
 * a non-empty URL from the subclass's upload() leads to a trip export entry and a record of the
 * video marked as exported. Exceptions from init propagate to the caller, while login() routes
 * them to handleException with a message resource. forceInterruption notifies observers of a
 * cancel and raises stopIt.
 */
package com.fenlatro.mobile.tripjournal.videoexporter;

import android.content.Context;

import com.fenlatro.mobile.tripjournal.common.CleanupUtils;
import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.common.PhotoUtils;
import com.fenlatro.mobile.tripjournal.common.StatisticsLog;
import com.fenlatro.mobile.tripjournal.exporter.AuthenticationException;
import com.fenlatro.mobile.tripjournal.exporter.AuthenticationManager;
import com.fenlatro.mobile.tripjournal.exporter.ExportListenerInfo;
import com.fenlatro.mobile.tripjournal.exporter.ItemExportContext;
import com.fenlatro.mobile.tripjournal.exporter.ItemExporter;
import com.fenlatro.mobile.tripjournal.exporter.ItemUploadClient;
import com.fenlatro.mobile.tripjournal.model.Picture;
import com.fenlatro.mobile.tripjournal.model.Trip;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.photo.image.gallery.TripMiniThumbFile;
import com.fenlatro.mobile.tripjournallite.R;

public abstract class VideoExporter<T extends ItemUploadClient, U extends ItemExportContext> extends ItemExporter<T, U> {
    public static final String TAG = "VideoExporter";

    protected Picture video;
    protected String videoUrl = "";
    protected String videoPath;


    public VideoExporter(AuthenticationManager<T> authenticator) {
        this.authenticator = authenticator;
    }

    /**
     * Must run before anything that reads video, trip, thumbFile or uploadClient, which are all
     * assigned here.
     */
    protected void init(int videoId, Context context) throws Exception {
        StatisticsLog.logEvent("VideoExport");
        CleanupUtils.releaseMemory();
        video = PersistenceClient.getDaoFactory().getMediaDao().getMediaItem(videoId, false);
        uploadClient = this.authenticator.login(context, false);

        thumbFile = new TripMiniThumbFile(video.getTripId());
        trip = PersistenceClient.getDaoFactory().getTripDao().getTrip(video.getTripId());
        videoPath = PhotoUtils.getVideoPath(context.getContentResolver(), video.getFullSizeId());
        updateUI(thumbFile, video);
    }

    @Override
    public void export(Context context, int videoId, U videoExportContext) throws Exception {
        init(videoId, context);
        login(context);
        prepareExport(context, trip, videoExportContext);
        uploadVideo(context, videoExportContext, videoId);
    }

    @Override
    public void forceInterruption() {
        // 4: export canceled
        ExportListenerInfo sentInfo = new ExportListenerInfo(ExportListenerInfo.TYPE_INTERRUPTION);
        // java.util.Observable only delivers notifyObservers after setChanged, so this order is
        // required.
        setChanged();
        notifyObservers(sentInfo);
        // The flag is raised after observers have already been told about the cancellation.
        stopIt = true;
    }

    /**
     * Login errors are not rethrown; a bad-credentials failure and any other failure are reported
     * with different message resources, and export() then carries on.
     */
    protected void login(Context context) {
        try {
            this.authenticator.login(context, false);
        } catch (AuthenticationException ae) {
            handleException(context, video, ae, R.string.Invalid_login_message);
        } catch (Exception e) {
            handleException(context, video, e, R.string.Internet_connection_problem);
        }
    }

    /**
     * Without an upload client nothing is sent or recorded, and no error is raised here. The video
     * is reloaded by id into a local that shadows the field.
     */
    private void uploadVideo(Context context, U videoExportContext, int videoId) throws Exception {
        if (uploadClient != null) {
            Picture video = PersistenceClient.getDaoFactory().getMediaDao().getMediaItem(videoId, false);

            LoggingUtil.d(TAG, "Uploading video to " + getExportType().toString());

            String videoUrl = upload(context, video, videoExportContext);

            // A null or empty URL means no export records are written.
            if (videoUrl != null && !videoUrl.equals("")) {
                createMediaExportEntryForTrip(context, trip.getId(), videoExportContext.isPublic(), videoUrl, trip.getName());
                markExported(context, video.getTripId(), video, getExportType(), videoUrl, "VIDEO", videoExportContext.isPublic(), video.getName());
                LoggingUtil.d(TAG, "Video marked as exported...");
            }
        }
    }

    /**
     * Subclasses return the uploaded video's URL; null or empty suppresses the export records.
     */
    protected abstract String upload(Context context, Picture video, U exportContext) throws Exception;
    @Override
    protected abstract void prepareExport(Context context, Trip trip, U exportContext) throws Exception;
}
