/*
 * Uploads a trip's pictures to a Facebook album and can also post an XML description of the trip.
 * prepareExport finds an album whose name equals the trip name, or creates one, and keeps its id
 * and link in fields. uploadPhoto passes those fields to the client for each picture, so
 * prepareExport has to run before it. finishExport builds and uploads the XML file and reports
 * progress and errors to observers. forceInterruption closes the HTTP connection and stops a
 * running export.
 */
package com.fenlatro.mobile.tripjournal.facebook;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.fenlatro.mobile.tripjournal.albumexporter.AlbumExporter;
import com.fenlatro.mobile.tripjournal.exporter.ExportListenerInfo;
import com.fenlatro.mobile.tripjournal.exporter.ExportType;
import com.fenlatro.mobile.tripjournal.exporter.PictureContainer;
import com.fenlatro.mobile.tripjournal.facebook.exportxml.FacebookExportContext;
import com.fenlatro.mobile.tripjournal.facebook.exportxml.FacebookTripExporter;
import com.fenlatro.mobile.tripjournal.model.MediaExport;
import com.fenlatro.mobile.tripjournal.model.Trip;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.settings.mapper.PhotoExportSettingsMapper;
import com.fenlatro.mobile.tripjournallite.R;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 *
 * The exporter class: upload the pictures to Facebook
 *
 */
public class FacebookAlbumExporter extends AlbumExporter<FacebookClient, FacebookExportContext> {

        /**
         * Set only by prepareExport, and only when the trip has pictures; otherwise it stays null
         * and uploadPhoto passes null on.
         */
        private String facebookAlbumId;
        /**
         * The album link that goes with facebookAlbumId; the client adds it to each uploaded
         * photo's info string.
         */
        private String albumLink;

        /**
         * Pairs the export settings with a new authentication manager, which the base class uses
         * as its login source.
         */
        public FacebookAlbumExporter(final PhotoExportSettingsMapper settingsFacebook) {
                super(settingsFacebook, new FacebookAuthenticationManager());
        }

        @Override
        protected void finishExport(final Context context, final int tripId, FacebookExportContext exportContext) throws Exception {
                // Nothing happens unless XML export is enabled, so a picture-only export ends
                // here.
                if (exportContext.isExportXml()) {
                        Drawable drawable = context.getResources().getDrawable(R.drawable.facebook_xml_icon);

                        ExportListenerInfo info = new ExportListenerInfo(context.getString(R.string.Creating_Facebook_xml), ExportListenerInfo.CREATING_XML_FILE);

                        // setChanged must come before notifyObservers; without it the observers
                        // receive nothing.
                        setChanged();
                        notifyObservers(info);

                        // The client returns null here if no authentication token is stored.
                        File file = uploadClient.createXmlFile(context, tripId, drawable);

                        // Shows the file size to the UI before the upload starts.
                        notifyUI(drawable, file);

                        // If there were no errors
                        if (isRunning())
                        {
                                // The client maps Facebook's response code to a message and
                                // returns an empty string when the code means success.
                                String errorMessage = uploadClient.exportXml(context, tripId,
                                        uploadClient.getAuthenticationToken(context), file);
                                // Any non-empty message is a failure: it is reported and the
                                // export is marked stopped.
                                if (!errorMessage.equals("")) {
                                        notifyErrorXmlExport(errorMessage);
                                        stopIt = true;
                                }
                        }
                }
        }

        private void notifyUI(Drawable drawable, File file) throws InterruptedException {
                // Size in kilobytes, rounded up; for example, 1500 bytes gives 1500 / 1024 = 1.46,
                // which becomes 2.0.
                double fileSize = Math.ceil(file.length() / 1024.0f);
                ExportListenerInfo info = new ExportListenerInfo(fileSize, drawable);

                setChanged();
                notifyObservers(info);
                // Keeps the size notice on screen for two seconds; an interruption during the wait
                // is thrown on to finishExport's caller.
                Thread.sleep(2000);
        }

        @Override
        protected ExportType getExportType() {
                return ExportType.FACEBOOK;
        }

        @Override
        protected void prepareExport(Context context, Trip trip, FacebookExportContext exportContext) throws Exception {
                // With no pictures, no album is looked up or created.
                if (exportContext.getNrPics() > 0) {
                        String currentTripName = trip.getName();

                        // Index 0 maps album names to album ids and index 1 maps album names to
                        // album links. If two albums share a name, the one listed last wins.
                        List<Map<String, String>> list = uploadClient.getExistingAlbums();
                        Map<String, String> albumIds = list.get(0);
                        Map<String, String> links = list.get(1);

                        String albumId = albumIds.get(currentTripName);
                        String link = links.get(currentTripName);

                        // An existing album is matched only by an exact, case-sensitive name match
                        // with the trip.
                        if (albumId != null) {
                                facebookAlbumId = albumId;
                                albumLink = link;
                        }
                        else {
                                // The client ignores the timestamp and visibility flag when it
                                // creates the album.
                                facebookAlbumId = uploadClient.createAlbum(currentTripName, System.currentTimeMillis(), exportContext.isPublic());
                                albumLink = uploadClient.getAlbumInfo(facebookAlbumId);

                                // Records the new album link on the trip's stored Facebook media
                                // export, but only if that record already exists.
                                MediaExport me = PersistenceClient.getDaoFactory().getMediaExportDao().getMediaExport(trip.getId(),
                                                ExportType.FACEBOOK, "TRIP");
                                if (me != null) {
                                        PersistenceClient.getDaoFactory().getMediaExportDao().setNewAlbumId(me, albumLink);
                                }

                        }
                }
        }

        @Override
        protected String uploadPhoto(Context context, PictureContainer photoContainer,
                        Trip trip, boolean isPublic) throws Exception {
                return uploadClient.uploadPhoto(context, photoContainer, this.facebookAlbumId,
                                this.albumLink, isPublic );
        }

        /*
         * Method to close the httpUrlConnection and stop the export.
         */
        @Override
        public synchronized void forceInterruption() {
                // Closing the connection first makes any upload that is blocked on it fail, before
                // observers are told and the stop flag is set.
                FacebookTripExporter.endHttpConnection();

                ExportListenerInfo info = new ExportListenerInfo(ExportListenerInfo.TYPE_INTERRUPTION);
                setChanged();
                notifyObservers(info);
                stopIt = true;
        }
}
