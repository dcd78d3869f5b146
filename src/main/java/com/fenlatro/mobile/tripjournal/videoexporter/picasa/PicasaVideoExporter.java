/*
 * Uploads a trip video to Picasa through PicasaClient, reusing the generic VideoExporter flow with
 * a Picasa authentication manager. prepareExport makes sure an album named after the trip exists.
 * upload sends the file and keeps the resulting URL. forceInterruption cancels an upload in
 * progress before the base stop logic runs.
 */
package com.fenlatro.mobile.tripjournal.videoexporter.picasa;

import android.content.Context;

import com.fenlatro.mobile.tripjournal.common.CleanupUtils;
import com.fenlatro.mobile.tripjournal.common.TextInputValidator;
import com.fenlatro.mobile.tripjournal.exporter.ExportType;
import com.fenlatro.mobile.tripjournal.model.Picture;
import com.fenlatro.mobile.tripjournal.model.Trip;
import com.fenlatro.mobile.tripjournal.picasa.PicasaAuthenticationManager;
import com.fenlatro.mobile.tripjournal.picasa.PicasaExportContext;
import com.fenlatro.mobile.tripjournal.picasa.client.GDataException;
import com.fenlatro.mobile.tripjournal.picasa.client.PicasaClient;
import com.fenlatro.mobile.tripjournal.videoexporter.VideoExporter;

public class PicasaVideoExporter extends VideoExporter<PicasaClient, PicasaExportContext> {

    public PicasaVideoExporter() {
        super(new PicasaAuthenticationManager());
    }

    @Override
    public void forceInterruption() {
        // uploadClient may be null here; in that case only the base interruption runs.
        if (uploadClient != null) {
            uploadClient.cancelVideoUpload();
        }
        super.forceInterruption();
    }

    @Override
    protected void prepareExport(Context context, Trip trip, PicasaExportContext exportContext) throws Exception {
        // The album name is the trip name with special characters replaced, computed the same way
        // for the check and the create so both refer to the same album. A new album takes the trip
        // start time and the export's public flag.
        if (!uploadClient.existsAlbum(TextInputValidator.replaceEntityNameSpecialChars(trip.getName()))) {
            uploadClient.createAlbum(TextInputValidator.replaceEntityNameSpecialChars(trip.getName()), trip.getStartDate().getTime(),
                    exportContext.isPublic());
        }
    }

    @Override
    protected ExportType getExportType() {
        return ExportType.PICASA;
    }

    @Override
    protected String upload(final Context context, final Picture video, final PicasaExportContext exportContext) throws Exception {
        // No failure propagates, including errors such as OutOfMemoryError: each is passed to
        // handleException and sets stopIt. For GDataException only its message is passed on.
        try {
            videoUrl = uploadClient.uploadVideo(context, video, exportContext.isPublic(), videoPath, null);
        } catch (GDataException e) {
            handleException(context, video, e.getMessage());
            stopIt = true;
        } catch (Exception ex) {
            handleException(context, video, ex);
            stopIt = true;
        } catch (OutOfMemoryError ex) {
            handleException(context, video, ex);
            stopIt = true;
        } catch (Throwable ex) {
            handleException(context, video, ex);
            stopIt = true;
        } finally {
            // Cleanup and memory release run whether the upload succeeded or failed.
            doCleanup();
            CleanupUtils.releaseMemory();
        }
        // Success is announced only while the exporter still counts as running. A failed upload
        // leaves the videoUrl field unchanged, so the returned value is whatever it already held.
        if (isRunning()) {
            notifySuccess();
        }
        return videoUrl;
    }
}
