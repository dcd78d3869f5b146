/*
 * Base for exports that build a zip archive of a trip and mail it, reporting to
 * java.util.Observable observers through ExportListenerInfo objects. export() runs the subclass's
 * doExport and turns each kind of failure into an error notification with a matching string
 * resource. Whatever the outcome, it then closes the zos field and releases memory. Shared helpers
 * copy trip and waypoint photos into the archive, record a name mapping for each photo, and
 * assemble and send the email. The stopIt flag is set by forceInterruption or after a failure; the
 * copy and send steps check isRunning and skip their work once it is set.
 */
package com.fenlatro.mobile.tripjournal.emailexport;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.fenlatro.mobile.email.Attachement;
import com.fenlatro.mobile.email.AttachmentFile;
import com.fenlatro.mobile.email.MailMessage;
import com.fenlatro.mobile.email.MailService;
import com.fenlatro.mobile.tripjournal.common.CleanupUtils;
import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.common.PhotoUtils;
import com.fenlatro.mobile.tripjournal.common.TextInputValidator;
import com.fenlatro.mobile.tripjournal.emailexport.kmzexport.kmz.EmailFiller;
import com.fenlatro.mobile.tripjournal.emailexport.kmzexport.kmz.ExportException;
import com.fenlatro.mobile.tripjournal.exporter.TemplateFiller;
import com.fenlatro.mobile.tripjournal.model.Contact;
import com.fenlatro.mobile.tripjournal.model.Picture;
import com.fenlatro.mobile.tripjournal.model.Trip;
import com.fenlatro.mobile.tripjournal.model.Waypoint;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.persistence.sql.ObjectMapper;
import com.fenlatro.mobile.tripjournal.settings.configuration.PhotoSize;
import com.fenlatro.mobile.tripjournal.settings.mapper.ExportTypeSettingsMapper;
import com.fenlatro.mobile.tripjournal.settings.mapper.PhotoExportSettingsMapper;
import com.fenlatro.mobile.tripjournallite.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.http.conn.HttpHostConnectException;

public abstract class Exporter extends Observable{

    /**
     * Waypoint photo entry names: the first value is the waypoint's position in query order, the
     * second the photo's position within that waypoint.
     */
    protected static final String PICTURE_FORMAT = "pic{0}-{1}.jpg";

    /** The Constant IMAGE_FORMAT. */
    protected static final String IMAGE_FORMAT = "img{0}.jpg";
    
    private static final String TAG = "EmailSender";

    /**
     * Asset folder holding the bundled images, including the default waypoint picture.
     */
    protected static final String KML_STATIC_IMG = "kml/img";
    
    /**
     * Waypoint id used in photo mappings for trip-level media that belong to no waypoint.
     */
    public static final int DEFAULT_WAYPOINT_ID = -100;
    
    /**
     * Set once the export is stopped; it is read through the synchronized isRunning and is never
     * cleared in this class.
     */
    protected boolean stopIt = false;

    /**
     * Trip name.
     */
    protected String tripName = "TripJournal";

    /** The archive will be added to this stream. */
    protected ZipOutputStream zos = null;
    
    protected abstract void doExport(Context context, int tripId, String optionalMessage, int photoId) throws Exception;

    protected abstract void addDefaultPhoto(Context context, int photoId, Trip trip, String optionalMessage, 
                                            List<Attachement> attachments, MailMessage mailMessage, EmailFiller.EmailType type) 
        throws ExportException;

    protected abstract EmailFiller.EmailType getEmailType(ExportTypeSettingsMapper exportTypeSettingsMapper);

    protected abstract MailService getEmailClient(ExportTypeSettingsMapper exportTypeSettingsMapper);

    protected abstract File createEmptyArchive() throws IOException;

    protected abstract void createPhotoMapping(int tripId, int waypointId, int pictureId, String name);
    
    /**
     * Returns JPEG bytes scaled to the photo size from the export settings, or null when picture
     * is null. Pictures without stored bytes are loaded from the device's external image store by
     * their full-size id. Stored bytes are re-encoded directly, and both paths use JPEG quality
     * 90.
     */
    protected byte[] getPictureForExport(Context context, Picture picture){
        byte[] imageData = null;
        PhotoExportSettingsMapper mapper = new PhotoExportSettingsMapper(context);
        PhotoSize size = mapper.getPhotoSize();
        
        if (picture != null){
            if (picture.getData() == null){
                LoggingUtil.d(TAG, "get picture from external file");
                //Image is external
                Uri picturePath = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" +
                                                       picture.getFullSizeId());
                imageData = PhotoUtils.getJpegBytes(context, picturePath, size.getWidth(), size.getHeight(), 
                                                    90, true);
            }else{
                LoggingUtil.d(TAG, "get picture from internal storage");
                //Image is stored in local db
                imageData = PhotoUtils.getJpegBytes(picture.getData(), size.getWidth(), size.getHeight(), 
                                                    90);
            }
            // Clearing the stored bytes after encoding means the picture object no longer holds
            // the original data alongside the encoded copy.
            picture.setData(null);
        }

        return imageData;
    }

    /**
     * Copy file to archive.
     * 
     * @param entryName
     *            the entry name
     * @param inStream
     *            the content of the entry
     * @param zos
     *            the zos
     * 
     * @throws IOException
     *             Signals that the export can not be created.
     */
    protected void copyFileToArchive(String entryName, InputStream inStream, ZipOutputStream zos) throws IOException {
        // Once the export is stopped nothing is written, not even an empty entry.
        if (isRunning()) {
            BufferedInputStream fInputStream = null;
            byte data[] = new byte[1024];
            try {
                // Copies in 1 KB chunks; read returns -1 at the end of the stream, which ends the
                // loop.
                fInputStream = new BufferedInputStream(inStream, data.length);
                ZipEntry zipEntry = new ZipEntry(entryName);
                zos.putNextEntry(zipEntry);
                int len;
                while ((len = fInputStream.read(data)) > 0) {
                    zos.write(data, 0, len);
                }
            } finally {
                // Both the input stream and the zip entry are closed even when a write fails.
                if (fInputStream != null) {
                    fInputStream.close();
                }

                zos.closeEntry();
            }
        }
    }

    /**
     * Creates the recipients list.
     * 
     * @param trip
     *            the trip
     * 
     * @return the comma separated recipient list, empty if no recipients
     */
    protected String createRecipientsList(Trip trip) {
        String mailAddressesList = "";
        Cursor c = PersistenceClient.getDaoFactory().getContactDao().getUsedContactsForTrip(trip.getId());

        // Each contact's email is followed by a comma, so two contacts give both addresses plus a
        // trailing comma, and no contacts give an empty string.
        if (c.moveToFirst()) {
            do {
                Contact contact = ObjectMapper.mapContact(c);
                mailAddressesList += contact.getEmail() + ",";
            } while (c.moveToNext());
        }
        CleanupUtils.cleanupCursor(c);
        return mailAddressesList;
    }

    /**
     * Gets the email subject.
     * 
     * @param trip
     *            the trip
     * 
     * @return the email subject
     * 
     */
    protected String getEmailSubject(Trip trip) {
        // Special characters in the trip name are replaced before the name is wrapped in double
        // quotes.
        return "Export for trip: " + "\"" + TextInputValidator.replaceEntityNameSpecialChars(trip.getName()) + "\"";
    }

    /**
     * Fills the body of the email.
     * @param context 
     * 
     * @param trip
     *            the trip
     */
    protected String getEmailText(Context context, final Trip trip, EmailFiller filler) throws ExportException {
        // The filler writes the whole body into memory and its progress callbacks are discarded.
        // The bytes are decoded with the platform default charset.
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();;
        filler.fillValues(outStream, trip, new TemplateFiller.ProgressSender() {
            
            @Override
            public void changeProgress(int progress) {
            }
        });
        return outStream.toString();
    }
    
    /**
     * Entry point for a whole export run. Each kind of failure is logged and reported to observers
     * only if no interruption came first. The failure then stops the export, so later steps stay
     * idle.
     */
    public void export(Context context, int tripId, String optionalMessage, int photoId) {
        try {
            doExport(context, tripId, optionalMessage, photoId);
        } catch (HttpHostConnectException ex) {
            LoggingUtil.e(TAG, "ConnectException.", ex);
            if (isRunning()) {
                notifyError(R.string.Internet_connection_problem, ex);
            }
            stopIt = true;
        } catch (ConnectException ex) {
            LoggingUtil.e(TAG, "ConnectException.", ex);
            if (isRunning()) {
                notifyError(R.string.Internet_connection_problem, ex);
            }
            stopIt = true;
        } catch (UnknownHostException ex) {
            LoggingUtil.e(TAG, "UnknownHostException.", ex);
            if (isRunning()) {
                notifyError(R.string.Internet_connection_problem, ex);
            }
            stopIt = true;
        } catch (IOException ex) {
            LoggingUtil.e(TAG, "There was a problem with the archive creation.", ex);
            if (isRunning()) {
                notifyError(R.string.import_trip_archive_not_created, ex);
            }
            stopIt = true;
        } catch (ExportException ex) {
            LoggingUtil.e(TAG, "Technical error.", ex);
            if (isRunning()) {
                notifyError(R.string.trip_export_technical_error, ex);
            }
            stopIt = true;
        } catch (Throwable ex) {
            // For unexpected errors, log the exception, notify the observers
            // and stop the export.
            LoggingUtil.e(TAG, "Unexpected export exception.", ex);
            if (isRunning()) {
                notifyError(R.string.Unexcepted_problem, ex);
            }
            stopIt = true;
        } finally {
            try {
                // The archive stream is closed whatever the outcome; it is null when the export
                // failed before opening it. A failure to close is only logged.
                if (zos != null) {
                    zos.close();
                }
            } catch (IOException closingException) {
                LoggingUtil.e(TAG, "The output stream could not be closed.", closingException);
            }
            // Runs after the archive close attempt on every outcome, including failures.
            CleanupUtils.releaseMemory();
        }
    }

    /**
     * setChanged is needed before each notifyObservers, because Observable delivers nothing unless
     * the changed flag is set; the flag is cleared again after delivery.
     */
    protected void notifyError(int resourceId, Throwable exception) {
        ExportListenerInfo info = new ExportListenerInfo(ExportListenerInfo.TYPE_EXCEPTION, resourceId);
        setChanged();
        notifyObservers(info);
    }

    /**
     * Reports a message-only problem using the TYPE_EXCEPTION_MESSAGE type and no throwable.
     */
    protected void notifyMessage(int resourceId) {
        ExportListenerInfo info = new ExportListenerInfo(ExportListenerInfo.TYPE_EXCEPTION_MESSAGE, resourceId);
        setChanged();
        notifyObservers(info);
    }

    /**
     * The parameters are passed to the ExportListenerInfo constructor in the opposite order,
     * action name first.
     */
    protected void updateProgress(String progressValue, String actionName) {
        ExportListenerInfo info = new ExportListenerInfo(actionName, progressValue);
        setChanged();
        notifyObservers(info);
    }
    
    protected void notifySuccess() {
        ExportListenerInfo info = new ExportListenerInfo();
        setChanged();
        notifyObservers(info);
    }
    
    /**
     * Can be called from another thread; the interruption notice is sent even if the export has
     * already ended.
     */
    public synchronized void forceInterruption(){
        stopIt = true;
        ExportListenerInfo info = new ExportListenerInfo(ExportListenerInfo.TYPE_INTERRUPTION);
        setChanged();
        notifyObservers(info);        
    }

    /**
     * Synchronized so that a stop set on another thread through forceInterruption is seen by the
     * export thread.
     */
    protected synchronized boolean isRunning(){
        return !stopIt;
    }

    /**
     * Builds and sends the email only while the export is running. The mail service and email type
     * come from the export type settings. addDefaultPhoto may add attachments and message content
     * first, so the archive file is always the last attachment.
     */
    protected void sendEmail(Context context, Trip trip, File file, String optionalMessage, int photoId) throws Exception {
        if (isRunning()) {
            ExportTypeSettingsMapper exportTypeSettingsMapper = new ExportTypeSettingsMapper(context);
            MailService mailSender = getEmailClient(exportTypeSettingsMapper);

            EmailFiller.EmailType emailType = getEmailType(exportTypeSettingsMapper);

            List<Attachement> attachments = new ArrayList<Attachement>();

            MailMessage mailMessage = new MailMessage();

            addDefaultPhoto(context, photoId, trip, optionalMessage, attachments, mailMessage, emailType);

            String recipientsList = createRecipientsList(trip);

            mailMessage.setTo(recipientsList);
            mailMessage.setReplyTo(exportTypeSettingsMapper.getReplyToEmail());
            
            mailMessage.setSubject(getEmailSubject(trip));

            Attachement attachmentFile = new AttachmentFile(file);

            attachments.add(attachmentFile);
            mailMessage.setAttachments(attachments);

            // no use to send the email if the process was interupted from
            // outside
            if (isRunning()) {
                mailSender.sendEmail(mailMessage, context);
            }
        }
    }

    /**
     * Only a non-null false from useDefaultEmailClient counts as internal sending; observers then
     * get a final 100% progress update followed by success. With the default client, or a null
     * setting, nothing is reported here.
     */
    protected void notifySuccessfulEmailSent(Context context) {
        ExportTypeSettingsMapper exportTypeSettingsMapper = new ExportTypeSettingsMapper(context);
        // only when the email is sent internally, not with the default email client
        if (isRunning()
                && (exportTypeSettingsMapper.useDefaultEmailClient() != null 
                        && !exportTypeSettingsMapper.useDefaultEmailClient())) {
            updateProgress("100%", context.getString(R.string.KmzExportProgress_action_creating));
            notifySuccess();
        }
    }

    /**
     * Trip media items become img1.jpg, img2.jpg and so on in query order, each mapped under
     * DEFAULT_WAYPOINT_ID. Unlike the waypoint photos, a failure reading one of these pictures
     * propagates and ends the export.
     */
    protected void copyTripPhotosToArchive(int tripId, Context context, ZipOutputStream zos) throws IOException {
        // attach also the trip photos if any
        Cursor c = PersistenceClient.getDaoFactory().getMediaDao().getTripMediaItems(tripId);
        try {
            int picCount = 1;
            while (c.moveToNext()) {
                // attach a picture from the trip media items
                Picture picture = ObjectMapper.mapPicture(c, true);
                byte[] imageData = getPictureForExport(context, picture);
                
                // The counter advances only for pictures that produced bytes, so the names have no
                // gaps.
                if (imageData != null) {
                    LoggingUtil.d(TAG, "image size: " + imageData.length);
                    String photoName = MessageFormat.format(IMAGE_FORMAT, String.valueOf(picCount++));
                    copyFileToArchive(photoName, new ByteArrayInputStream(imageData), zos);                    
                    createPhotoMapping(tripId, Exporter.DEFAULT_WAYPOINT_ID, picture.getId(), photoName);
                }
            }
        }finally{
            if (c != null){
                c.close();
            }
        }
    }

    /**
     * Writes each waypoint's photos as picW-N.jpg, where W counts waypoints from 1 in query order
     * and N restarts at 1 for each waypoint. A waypoint that ends up with no written photo gets
     * the bundled default image as picW-1.jpg. This gives each waypoint a first entry while the
     * export runs.
     */
    protected void copyWaypointPhotosToArchive(int tripId, Context context, ZipOutputStream zos) throws IOException {
        Cursor waypoints = null;
        try { 
            waypoints = PersistenceClient.getDaoFactory().getWaypointDao().getWaypoints(tripId);
            int wpsCount = 0;
            while (waypoints.moveToNext()){
                Waypoint wp = ObjectMapper.mapWaypoint(waypoints);
                // Incremented before it is used, so the first waypoint is numbered 1.
                wpsCount++;
                
                int waypointPicsCount = 1;
                boolean defaultImageUsed = false;

                // The photos of each waypoint are numbered per waypoint
                // (pic1-1, pic1-2 for the first waypoint, pic2-1 for the second one)
                Cursor wpPicturesCursor = PersistenceClient.getDaoFactory().getMediaDao().getMediaItems(wp.getTripId(), wp.getId());
                try {
                    if (wpPicturesCursor != null && wpPicturesCursor.getCount() > 0) {
                        while (wpPicturesCursor.moveToNext()) {
                            Picture dbPicture = null;
                            dbPicture = ObjectMapper.mapPicture(wpPicturesCursor, true);
                            
                            byte[] imageData = null; 
                            // A failure to read one picture skips only that picture, and the loop
                            // carries on with the next one.
                            try {
                                imageData = getPictureForExport(context, dbPicture);
                            } catch (Throwable ex) {
                                // ignore a gallery file reading problem,
                                // the error will be logged, but not propagated
                                LoggingUtil.e(TAG, "Can not get picture for export.", ex);
                            }

                            if (imageData != null) {
                                LoggingUtil.d(TAG, "picture size: ".concat(String.valueOf(imageData.length)));
                                // String.valueOf keeps MessageFormat from adding digit grouping,
                                // which would turn 1000 into 1,000 in the entry name.
                                String photoName = MessageFormat.format(PICTURE_FORMAT, String.valueOf(wpsCount),
                                                                        String.valueOf(waypointPicsCount++));
                                copyFileToArchive(photoName, new ByteArrayInputStream(imageData), zos);
                                // Marks that a real photo was written for this waypoint, so the
                                // default image is not needed.
                                defaultImageUsed = true;
                                
                                createPhotoMapping(tripId, wp.getId(), dbPicture.getId(), photoName);
                            }
                        }
                    }
                } finally {
                    if (wpPicturesCursor != null) {
                        wpPicturesCursor.close();
                    }
                }
                
                // in case there are no photos, or none could be read, we still add the default icon
                if (!defaultImageUsed) {
                    // The default image takes slot 1, which is free because no real photo was
                    // written for this waypoint.
                    copyFileToArchive(MessageFormat.format(PICTURE_FORMAT, String.valueOf(wpsCount), 1), context.getAssets().open(KML_STATIC_IMG+"/defaultWaypoint.jpg"), zos);
                }
            }
        }finally{
            if (waypoints != null){
                waypoints.close();
            }
        }
    }
}
