/*
 * Uploads a trip's photos to a remote album and records each upload so that later runs skip it.
 * export drives the run: init loads the trip, the thumbnail file and the selection setting, and
 * the authenticator logs in. Each photo chosen by the export filter is then read, scaled and
 * passed to the subclass's uploadPhoto, followed by a progress notification and a media-export
 * record. Subclasses supply the upload and finishExport. Progress, errors and cancellation reach
 * observers through setChanged and notifyObservers, and forceInterruption stops the run.
 */
package com.fenlatro.mobile.tripjournal.albumexporter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.fenlatro.mobile.tripjournal.common.CleanupUtils;
import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.common.PhotoUtils;
import com.fenlatro.mobile.tripjournal.common.StatisticsLog;
import com.fenlatro.mobile.tripjournal.exporter.AccountStorage;
import com.fenlatro.mobile.tripjournal.exporter.AuthenticationException;
import com.fenlatro.mobile.tripjournal.exporter.AuthenticationManager;
import com.fenlatro.mobile.tripjournal.exporter.ExportFilter;
import com.fenlatro.mobile.tripjournal.exporter.ExportListenerInfo;
import com.fenlatro.mobile.tripjournal.exporter.ItemExportContext;
import com.fenlatro.mobile.tripjournal.exporter.ItemExporter;
import com.fenlatro.mobile.tripjournal.exporter.PictureContainer;
import com.fenlatro.mobile.tripjournal.model.MediaExport;
import com.fenlatro.mobile.tripjournal.model.Picture;
import com.fenlatro.mobile.tripjournal.model.Trip;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.persistence.sql.ObjectMapper;
import com.fenlatro.mobile.tripjournal.photo.image.gallery.TripMiniThumbFile;
import com.fenlatro.mobile.tripjournal.picasa.client.ForbiddenAccessException;
import com.fenlatro.mobile.tripjournal.settings.configuration.PhotoSize;
import com.fenlatro.mobile.tripjournal.settings.mapper.PhotoExportSettingsMapper;
import com.fenlatro.mobile.tripjournallite.R;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Abstract album exporter used to export the photos of a trip.
 * 
 * 
 */
public abstract class AlbumExporter<T extends PhotoUploadClient, U extends ItemExportContext> extends
        ItemExporter<T, U> {
    public static final String TAG = "AlbumExporter";
    public static final String ADDITIONAL_INFO_SEPARATOR = "#";

    /**
     * Source of the export photo size and the photo selection setting; export needs it, since init
     * and getPhotoSizeForExport read it.
     */
    protected PhotoExportSettingsMapper settingsMapper;

    /**
     * The size of the current photo
     */
    protected double photoSize;

    /**
     * The size of the export so far
     */
    protected double exportedSize;

    /**
     * The number of photos that has to be exported
     */
    protected int noPhotos;

    /**
     * Copied from settings in init and passed to the media-export query, so the set of already
     * exported photos follows the current selection setting.
     */
    protected boolean photoSelection;

    /**
     * The number of itterations needed to mark a GC
     */
    protected int gcFrequency;
    /**
     * Counts down once per uploaded photo; at zero, memory is released and the count resets to
     * gcFrequency.
     */
    protected int gcCountdown;

    public AlbumExporter(PhotoExportSettingsMapper settingsMapper,
            AuthenticationManager<T> authenticator) {
        this.settingsMapper = settingsMapper;
        this.authenticator = authenticator;
    }

    /**
     * Leaves settingsMapper unset, and init reads it, so it must be set before export runs.
     */
    public AlbumExporter(AuthenticationManager<T> authenticator) {
        this.authenticator = authenticator;
    }

    public AuthenticationManager<T> getAuthenticator() {
        return authenticator;
    }

    protected PhotoSize getPhotoSizeForExport() {
        return settingsMapper.getPhotoSize();
    }

    /**
     * Runs one whole export on the calling thread and reports through observers rather than a
     * return value. Failures inside the try are caught, reported while still running, and set
     * stopIt; init runs before the try, so its failures propagate.
     */
    public void export(Context context, int tripId, U exportContext) throws AuthenticationException {
        StatisticsLog.logEvent("PhotoExportTo" + getExportType());
        
        CleanupUtils.releaseMemory();
        init(context, tripId);

        Cursor picCursor = null;
        try {
            uploadClient = authenticator.login(context, false);

            ExportFilter exportFilter = new ExportFilter();
            picCursor = exportFilter.getPictureCursorFromSettings(context, tripId);
            // noPhotos counts every selected photo, including those exported earlier.
            noPhotos = picCursor.getCount();

            prepareExport(context, trip, exportContext);

            // get exported photos
            Set<Integer> exportedPictures = alreadyExportedPictureIds(context, tripId);

            // Declared outside the loop so that the Throwable handler can report the photo being
            // processed.
            Picture picture = null;
            int i = 0;
            while (picCursor.moveToNext()) {
                i++;
                // Checked before each row. Returning here skips finishExport and the success
                // notice, but the finally block still closes the cursor and cleans up.
                if (!isRunning()) {
                    return;
                }

                picture = ObjectMapper.mapPicture(picCursor, false);
                if (exportedPictures.contains(picture.getId())) {
                    // skip photo that was exported already
                    continue;
                }

                try { 
                    // Example: 10 selected and 3 already exported give 7 as the progress total.
                    int newNoPhotos = noPhotos - exportedPictures.size();

                    PictureContainer pictureContainer = buildPictureContainer(context, picCursor,
                            picture);
                    // No image data could be read, so the photo is shown as skipped with the full
                    // count and raw cursor position; it is neither uploaded nor marked exported.
                    if (pictureContainer == null) {
                        this.updateUI(thumbFile, picture, noPhotos, picCursor.getPosition(), exportedSize,
                                0, true);
                        continue;
                    }

                    // Divided by KILO_BYTE and kept as a double, so fractions accumulate in
                    // exportedSize.
                    photoSize = pictureContainer.getPictureSize() / KILO_BYTE;
                    exportedSize += photoSize;
                    
                    String exportedInfo;
                    try {
                        exportedInfo = uploadPhoto(context, pictureContainer, trip,
                                exportContext.isPublic());
                    } catch (Exception ex) {
                        LoggingUtil.e(TAG, "Could not upload photo.", ex);
                        // A failed upload is only logged; no export record is written, so the next
                        // run tries this photo again.
                        continue;
                    }
                    // The index is the cursor position less the already exported count, e.g.
                    // position 5 with 3 exported gives index 2, shown as photo 3 of 7; the running
                    // total is rounded up.
                    updateUI(thumbFile, picture, newNoPhotos, picCursor.getPosition() - exportedPictures.size(), Math.ceil(exportedSize), photoSize);

                    // do the cleanup for the photo
                    pictureContainer.cleanup();

                    //create entry for the media exports
                    createMediaExportEntryForTrip(context, tripId, exportContext.isPublic(), exportedInfo, trip.getName());

                    // now check if the mediaExport is already added to the database or not. If not, add the record,
                    // otherwise do nothing
                    MediaExport existingExport = PersistenceClient.getDaoFactory().getMediaExportDao().getMediaExport(tripId, picture.getId(), this.getExportType(), new AccountStorage(context).getAccount(getExportType()).getUserName());
                    // Writes one record per trip, picture, export type and account user name, so
                    // exporting again adds no duplicates.
                    if(existingExport == null) {
                        // Add entry to export records
                        markExported(context, tripId, picture, getExportType(), exportedInfo, "PHOTO", exportContext.isPublic(), picture.getName());
                    }
                    // GC Control
                    picture = null;
                    // init sets gcFrequency to 1, so memory is released after every uploaded photo.
                    gcCountdown--;
                    if (gcCountdown <= 0) {
                        CleanupUtils.releaseMemory();
                        gcCountdown = gcFrequency;
                    }

                    // between each cycle rest the device with 500 ms
                    CleanupUtils.sleep(500);
                } catch (ForbiddenAccessException ex) {
                    // Reported as a connection problem, after which the loop moves on to the next
                    // photo.
                    notifyError(R.string.Internet_connection_problem);
                } catch (Throwable ex) {
                    // i counts every cursor row read, including skipped rows, from one; updateUI
                    // takes the index from zero.
                    handleException(context, picture, i - 1, ex);
                }
            }
            // Subclass hook reached only when the loop ends without a cancel return.
            finishExport(context, tripId, exportContext);

            if (isRunning()) {
                notifySuccess();
            }
        } catch (AuthenticationException ex) {
            // Errors are shown only while still running, so a cancelled export keeps its
            // cancellation message; stopIt is set either way.
            if (isRunning()) {
                notifyError(ex.getMessage());
            }
            stopIt = true;
        } catch (IOException ex) {
            if (isRunning()) {
                notifyError(ex);
            }
            stopIt = true;
        } catch (ExportException ex) {
            if (isRunning()) {
                // ExportException carries a string resource id for the error text.
                notifyError(ex.getResourceId());
            }
            stopIt = true;
        } catch (Exception ex) {
            if (isRunning()) {
                notifyError(ex);
            }
            stopIt = true;
        } finally {
            CleanupUtils.cleanupCursor(picCursor);
            this.doCleanup();
            CleanupUtils.releaseMemory();
        }
    }
    
    /**
     * Reads the full-size image from the media store, scaled to the export size. If that yields no
     * bytes, it remaps the cursor row with data loading and uses the stored bytes. It returns null
     * when both fail, and the caller treats that as a skip.
     */
    private PictureContainer buildPictureContainer(Context context,
            Cursor pictureCursor, Picture picture) {
        Picture pictureToExport = picture;
        
        PhotoSize photoSizeForExport = this.getPhotoSizeForExport();
        Uri photoUri = Uri.withAppendedPath(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                "" + picture.getFullSizeId());
        // retrieve the photo
        byte[] pictureBytes = PhotoUtils.getJpegBytes(context, photoUri,
                photoSizeForExport.getWidth(),
                photoSizeForExport.getHeight(), 90, false);
        if (pictureBytes != null) {
            LoggingUtil.d(TAG, "Photo size: " + pictureBytes.length);
        } else {
            LoggingUtil
                    .d(TAG,
                            "No photo data has been retrieved for: "
                                    + picture.getFullSizeId()
                                    + ". The phone size data is going to be used.");
            // re retrieve it

            pictureToExport = ObjectMapper.mapPicture(pictureCursor, true);
            pictureBytes = pictureToExport.getData();
        }

        // The file is looked up for the picture actually exported, which may be the remapped one.
        long exportID = pictureToExport.getFullSizeId();

        File photoFile = PhotoUtils.getPhotoFile(context, exportID);
        PictureContainer pictureContainer = (pictureBytes != null) ? new PictureContainer(
                pictureToExport, pictureBytes) : null;

        //sometimes we might not find the photo data
        if (pictureContainer != null) {
            pictureContainer.setPhotoFile(photoFile);
        }
        
        return pictureContainer;
    }

    /**
     * Collects the picture ids already exported for this trip, export type, account user name and
     * current selection; the cursor is closed even if mapping fails.
     */
    private Set<Integer> alreadyExportedPictureIds(Context context, int tripId) {
        Set<Integer> exportedPictureIds = new HashSet<Integer>();

        Cursor picCursor = null;
        try {
            picCursor = PersistenceClient.getDaoFactory().getMediaExportDao()
                    .getMediaExports(tripId, this.getExportType(),
                            new AccountStorage(context).getAccount(getExportType()).getUserName(),
                            photoSelection, "PHOTO");

            while (picCursor.moveToNext()) {
                MediaExport export = ObjectMapper.mapMediaExport(picCursor);
                exportedPictureIds.add(export.getPictureId());
            }

        } finally {
            CleanupUtils.cleanupCursor(picCursor);
        }

        return exportedPictureIds;
    }


    protected abstract void finishExport(Context context, int tripId, U exportContext) throws Exception;

    protected abstract String uploadPhoto(Context context, PictureContainer pictureContainer, Trip trip, boolean isPublic)
            throws Exception;

    /**
     * Shorthand for a progress update that is not a skip.
     */
    protected void updateUI(final TripMiniThumbFile thumbFile, final Picture picture, final int noPhotos, final int i, final double exportedSize, final double photoSize)
    {
        this.updateUI(thumbFile, picture, noPhotos, i, exportedSize, photoSize, false);
    }
    protected void updateUI(final TripMiniThumbFile thumbFile, final Picture picture, final int noPhotos, final int i, final double exportedSize, final double photoSize, boolean skipped)
    {
        // Progress is reported only when a mini thumbnail exists for the picture, the export is
        // running and the index is not negative.
        byte[] miniThumb = thumbFile.getMiniThumbFromFile(picture.getPosition(), null, picture.getMiniThumbMagic());

        if (miniThumb != null)
        {
            Bitmap bmpThumb = BitmapFactory.decodeByteArray(miniThumb, 0, miniThumb.length);

            if (isRunning())
            {
                if(i >= 0) {
                    // Example: i 2 of 7 gives (3/7)*100 = 42.86, truncated to 42 percent, and
                    // shows photo 3.
                    updateProgress(new Double((1.0 * (i + 1) / noPhotos) * 100).intValue(),
                            picture.getName(), i + 1, noPhotos, photoSize,
                            exportedSize, bmpThumb, skipped);
                }
            }
        }
    }

    /**
     * Must run before the loop: it sets the trip and thumbnail file that uploads and updateUI use,
     * and it resets the memory-release counters.
     */
    private void init(Context context, int tripId) {
        // get the trip
        trip = PersistenceClient.getDaoFactory().getTripDao().getTrip(tripId);
        // init the thumb file
        thumbFile = new TripMiniThumbFile(tripId);

        photoSelection = settingsMapper.getPhotoSelection();

        // garbage collection control
        gcFrequency = 1; // GC Call Frequency
        gcCountdown = gcFrequency; // GC countdown;
    }
    private void handleException(Context context, Picture picture, int i, Throwable ex) {
        //CLEANUP
        CleanupUtils.releaseMemory();

        // Shows the failed photo as skipped, with size 0 against the full photo count.
        updateUI(thumbFile, picture, noPhotos, i, exportedSize, 0, true);
        LoggingUtil.e(TAG, ex.getMessage(), ex);
    }

    /**
     * Synchronized, so it can be called from another thread. setChanged is required because
     * Observable notifies only after it, and the export loop checks isRunning before each row.
     */
    public synchronized void forceInterruption() {
        stopIt = true;
        // 4: export canceled by the user
        ExportListenerInfo lInfo = new ExportListenerInfo(ExportListenerInfo.TYPE_INTERRUPTION);
        setChanged();
        this.notifyObservers(lInfo);
    }

}
