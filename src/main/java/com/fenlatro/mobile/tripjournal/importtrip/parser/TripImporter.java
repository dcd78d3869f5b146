package com.fenlatro.mobile.tripjournal.importtrip.parser;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.fenlatro.mobile.tripjournal.common.PhotoUtils;
import com.fenlatro.mobile.tripjournal.importtrip.service.NotificationListener;
import com.fenlatro.mobile.tripjournal.model.Note;
import com.fenlatro.mobile.tripjournal.model.Picture;
import com.fenlatro.mobile.tripjournal.model.Track;
import com.fenlatro.mobile.tripjournal.model.Trip;
import com.fenlatro.mobile.tripjournal.model.TripStatistics;
import com.fenlatro.mobile.tripjournal.model.Waypoint;
import com.fenlatro.mobile.tripjournal.persistence.DaoFactory;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.photo.image.gallery.TripMiniThumbFile;
import com.fenlatro.mobile.tripjournal.trip.TripImportStatus;

import org.apache.commons.io.FileUtils;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.xml.parsers.ParserConfigurationException;

/**
 * Writes the trip of a trip XML through the DAOs as a new archived trip with import status
 * IMPORTED: its waypoints, the media of the trip and of each waypoint (with the media store id of
 * their unpacked file), the notes, the route points and the statistics. Each media item gets its
 * position in the trip, in the archive's order, and a magic number; each photo with a file gets a
 * thumbnail, as its data and in the trip's mini-thumb file. Writing reports the second half of an
 * import's progress, and 100 once the trip is written.
 */
public class TripImporter {

    private static final int PARSED_PERCENTAGE = 50;
    private static final int MAX_PROGRESS_PERCENTAGE = 100;
    /** The side of a thumbnail: a cell of the photo grid. */
    private static final int THUMB_SIZE = 96;
    private static final int THUMB_QUALITY = 75;

    private int tripId;
    private int percentage;

    /**
     * @return the id of the trip that importTrip wrote
     */
    public int getTripId() {
        return tripId;
    }

    /**
     * Reads the trip XML with the parser and writes its trip, posting the progress to the listener
     * through the handler.
     *
     * @param picturePathsMapping each photo's archive name mapped to the media store URI of its file
     * @param listener the listener of the progress, and the context that the photos' files are read
     *            through
     * @throws SAXException if the XML is not a trip; nothing is written then
     */
    public <L extends Context & NotificationListener> void importTrip(XMLSAXParser parser, InputStream tripXml,
            Map<String, String> picturePathsMapping, L listener, Handler handler)
            throws IOException, SAXException, ParserConfigurationException {
        try {
            parser.parse(tripXml);
        } finally {
            tripXml.close();
        }
        DaoFactory daoFactory = PersistenceClient.getDaoFactory();
        Trip trip = parser.getTrip();
        List<Waypoint> waypoints = parser.getWaypoints();
        List<Picture> media = parser.getMedia();
        List<Note> notes = parser.getNotes();
        List<Track> routePoints = parser.getRoutePoints();
        int total = waypoints.size() + media.size() + notes.size() + routePoints.size() + 1;
        int written = 0;

        trip.setImportStatus(TripImportStatus.IMPORTED);
        trip.setState(Trip.STATE_ARCHIVED);
        tripId = daoFactory.getTripDao().saveTrip(trip).getId();
        for (Waypoint waypoint : waypoints) {
            waypoint.setTripId(tripId);
            daoFactory.getWaypointDao().saveWaypoint(waypoint);
            notifyListener(listener, handler, trip.getName(), ++written, total);
        }
        TripMiniThumbFile thumbFile = new TripMiniThumbFile(tripId);
        Random random = new Random();
        int position = 0;
        for (Picture picture : media) {
            picture.setTripId(tripId);
            picture.setWaypointId(getWaypointId(waypoints, picture.getWaypointId()));
            picture.setPosition(position++);
            picture.setMiniThumbMagic(random.nextInt(Integer.MAX_VALUE) + 1);
            String savedFile = picturePathsMapping.get(parser.getMediaFile(picture));
            if (savedFile != null) {
                picture.setFullSizeId((int) ContentUris.parseId(Uri.parse(savedFile)));
                if (!picture.isVideo()) {
                    byte[] photo = FileUtils.readFileToByteArray(
                            PhotoUtils.getPhotoFile(listener, picture.getFullSizeId()));
                    byte[] thumb = PhotoUtils.getMinitThumbBytes(photo, THUMB_SIZE, THUMB_SIZE, THUMB_QUALITY);
                    picture.setData(thumb);
                    thumbFile.saveMiniThumbToFile(thumb, picture.getPosition(), picture.getMiniThumbMagic());
                }
            }
            daoFactory.getMediaDao().saveMediaItem(picture, true);
            notifyListener(listener, handler, trip.getName(), ++written, total);
        }
        thumbFile.deactivate();
        for (Note note : notes) {
            note.setTripId(tripId);
            note.setWaypointId(getWaypointId(waypoints, note.getWaypointId()));
            daoFactory.getNoteDao().saveNote(note);
            notifyListener(listener, handler, trip.getName(), ++written, total);
        }
        for (Track track : routePoints) {
            track.setTripId(tripId);
            daoFactory.getTrackDao().saveTrack(track);
            notifyListener(listener, handler, trip.getName(), ++written, total);
        }
        TripStatistics statistics = parser.getStatistics();
        statistics.setTripId(tripId);
        daoFactory.getStatisticsDao().saveTripStatistics(statistics);
        notifyListener(listener, handler, trip.getName(), total, total);
    }

    /**
     * @return the saved id of the waypoint at the index, or -1 for none
     */
    private static int getWaypointId(List<Waypoint> waypoints, int index) {
        return index < 0 ? -1 : waypoints.get(index).getId();
    }

    /**
     * Posts the progress when its percentage has changed; all written gives 100.
     */
    private void notifyListener(final NotificationListener listener, Handler handler, final String text,
            int written, int total) {
        final int newPercentage = PARSED_PERCENTAGE + (MAX_PROGRESS_PERCENTAGE - PARSED_PERCENTAGE) * written / total;
        if (newPercentage != percentage) {
            percentage = newPercentage;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onProgressTextChanged(text);
                    listener.onProgressPercentageChanged(newPercentage);
                }
            });
        }
    }
}
