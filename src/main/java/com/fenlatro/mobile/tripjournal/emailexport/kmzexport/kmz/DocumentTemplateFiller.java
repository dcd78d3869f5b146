/*
 * Builds the KML document of a trip for the KMZ export in two passes over
 * kml/DocumentTemplate.xml. The first pass hands the folder, styles and trip-name holders to the
 * TemplateFiller superclass, which fills them from getValues with sub-templates rendered by
 * SimpleFiller. The second pass finds the placemark holders left in that result and streams
 * generated placemarks in place of each one. Waypoint, picture, video and note data are loaded
 * lazily into per-call caches that the placemark fillers share, and the caches are cleared when
 * fillValues ends.
 */
package com.fenlatro.mobile.tripjournal.emailexport.kmzexport.kmz;

import android.content.Context;
import android.database.Cursor;

import com.fenlatro.mobile.tripjournal.common.CleanupUtils;
import com.fenlatro.mobile.tripjournal.common.EncodingUtils;
import com.fenlatro.mobile.tripjournal.common.Escaper;
import com.fenlatro.mobile.tripjournal.common.PhotoUtils;
import com.fenlatro.mobile.tripjournal.common.TextInputValidator;
import com.fenlatro.mobile.tripjournal.exporter.TemplateFiller;
import com.fenlatro.mobile.tripjournal.gps.TrackRouteClient;
import com.fenlatro.mobile.tripjournal.model.Note;
import com.fenlatro.mobile.tripjournal.model.Picture;
import com.fenlatro.mobile.tripjournal.model.Track;
import com.fenlatro.mobile.tripjournal.model.Trip;
import com.fenlatro.mobile.tripjournal.model.Waypoint;
import com.fenlatro.mobile.tripjournal.persistence.MediaDao;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.persistence.sql.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DocumentTemplateFiller extends TemplateFiller<Trip> {

    private static final String STYLES_HOLDER = "{{__STYLES__}}";
    private static final String SCREENOVERLAYS_HOLDER = "{{__SCREENOVERLAYS__}}";
    private static final String ROUTEFOLDER_HOLDER = "{{__ROUTEFOLDER__}}";
    private static final String NOTESFOLDER_HOLDER = "{{__NOTESSFOLDER__}}";
    private static final String PHOTOSFOLDER_HOLDER = "{{__PHOTOSFOLDER__}}";
    private static final String VIDEOSFOLDER_HOLDER = "{{__VIDEOSFOLDER__}}";
    private static final String WAYPOINTSFOLDER_HOLDER = "{{__WAYPOINTSFOLDER__}}";
    private static final String PLACEMARKS_HOLDER = "{{__PLACEMARKS__}}";
    private static final String ROUTEPLACEMARK_HOLDER = "{{__ROUTEPLACEMARK__}}";
    private static final String TRIPPHOTOS_HOLDER = "{{__ROUTEPHOTOS__}}";
    private static final String TRIPVIDEOS_HOLDER = "{{__ROUTEVIDEOS__}}";
    private static final String TRIP_NAME = "{{__TRIPNAME__}}";
    private static final String TRIPNOTES_HOLDER = "{{__TRIPNOTES__}}";

    /**
     * Holds the holders for the first pass. It is rebuilt at the start of every fillValues call
     * and read by getPlaceHolderNames, so it must be set before super.fillValues runs.
     */
    protected List<String> placeholdernames;

    /**
     * Waypoints, pictures and videos are kept in the order they are written and are filled
     * together with their index maps below.
     */
    private List<Waypoint> waypoints = null;

    private List<Picture> pictures = null;

    private List<Picture> videos = null;
    /**
     * Descriptors are keyed by the item's id and handed to the placemark fillers. Null means the
     * data has not been loaded yet in the current fillValues call.
     */
    private Map<Integer, TrackDescriptor> waypointIndexes = null;

    private Map<Integer, TrackDescriptor> pictureIndexes = null;

    private Map<Integer, TrackDescriptor> videoIndexes = null;

    /**
     * Holds one descriptor per trip note that is not attached to a waypoint, in cursor order.
     */
    private List<NoteDescriptor> noteDescriptors = null;

    private static final String LAST_KNOWN_LOCATION = "Last Known Location";
    private static final String CURRENT_WAYPOINT = "Current Waypoint";
    /**
     * This is added to a track point's id to form the id of the synthetic current-location
     * waypoint. Track point 42 gives waypoint id 100042, which is its key in waypointIndexes.
     */
    public static final int CURRENT_LOCATION_OFFSET = 100000;


    public DocumentTemplateFiller(Context context) {
        super(context);
    }

    @Override
    protected String getTemplateName() {
        return "kml/DocumentTemplate.xml";
    }

    @Override
    protected String[] getPlaceHolderNames() {
        return placeholdernames.toArray(new String[0]);
    }


    @Override
    public void fillValues(OutputStream outStream, Trip targetObject, ProgressSender sender) throws ExportException {

        try {
            // The list starts with the five holders every document fills in the first pass. The
            // photo, video and notes folder holders are added below only when the trip has such
            // items.
            placeholdernames = new ArrayList<>();
            placeholdernames.add(STYLES_HOLDER);
            placeholdernames.add(SCREENOVERLAYS_HOLDER);
            placeholdernames.add(ROUTEFOLDER_HOLDER);
            placeholdernames.add(WAYPOINTSFOLDER_HOLDER);
            placeholdernames.add(TRIP_NAME);

            // The template must be loaded before the replace calls below edit it.
            loadTemplate();
            MediaDao mdao = PersistenceClient.getDaoFactory().getMediaDao();
            Cursor tripPictures = mdao.getTripPictures(targetObject.getId());
            try {
                // Photo, video and notes folder placeholders are listed only when the trip has at
                // least one such item. The holder of a kind it lacks is taken out of the template,
                // so neither the holder nor a folder is written for it.
                if (tripPictures.getCount() > 0) {
                    placeholdernames.add(PHOTOSFOLDER_HOLDER);
                } else {
                    template = template.replace(PHOTOSFOLDER_HOLDER, "");
                }
            } finally {
                // The cursor is released in finally, so a failing count check still reaches the
                // cleanup.
                CleanupUtils.cleanupCursor(tripPictures);
            }

            Cursor tripVideos = mdao.getTripVideos(targetObject.getId());
            try {
                if (tripVideos.getCount() > 0) {
                    placeholdernames.add(VIDEOSFOLDER_HOLDER);
                } else {
                    template = template.replace(VIDEOSFOLDER_HOLDER, "");
                }
            } finally {
                CleanupUtils.cleanupCursor(tripVideos);
            }

            Cursor tripNotes = PersistenceClient.getDaoFactory().getNoteDao().getTripNotesWithoutWaypointNotes(targetObject.getId());
            try {
                if (tripNotes.getCount() > 0) {
                    placeholdernames.add(NOTESFOLDER_HOLDER);
                } else {
                    template = template.replace(NOTESFOLDER_HOLDER, "");
                }
            } finally {
                CleanupUtils.cleanupCursor(tripNotes);
            }

            // The first pass is written to a buffer rather than to outStream, so its result can be
            // decoded back into template and scanned for the remaining holders.
            ByteArrayOutputStream sbOutStream = new ByteArrayOutputStream();
            super.fillValues(sbOutStream, targetObject, sender);
            template = EncodingUtils.decode(sbOutStream.toByteArray());

            // These holders are not in the first-pass list, so they survive it and are now located
            // in the filled text.
            String[] holderNames = {
                    PLACEMARKS_HOLDER,
                    ROUTEPLACEMARK_HOLDER,
                    TRIPPHOTOS_HOLDER,
                    TRIPVIDEOS_HOLDER,
                    TRIPNOTES_HOLDER
            };
            Map<Integer, String> indexes2holders = getHolderPositions(template, holderNames);
            int start = 0;
            // Progress 10 is reported first, and the remaining 60 points are split evenly across
            // the holders found. With all five holders present the step is 12, giving 12, 24, 36,
            // 48 and 60.
            int progressStep = 60 / indexes2holders.size();
            int index = 0;
            sender.changeProgress(10);
            // Each iteration copies the text between the previous holder and this one, then writes
            // generated content in place of the holder. This needs the entries in ascending
            // position order, because start only moves forward.
            for (Map.Entry<Integer, String> entry : indexes2holders.entrySet()) {
                writeString(outStream, template.substring(start, entry.getKey()));
                // start jumps past the holder text, so the holder itself never reaches the output.
                start = entry.getKey() + entry.getValue().length();
                writeReplacement(targetObject, outStream, entry.getValue(), sender);
                index++;
                sender.changeProgress(index * progressStep);
            }
            // Copies the text after the last holder; this is skipped when a holder ends the
            // template.
            if (start < template.length()) {
                writeString(outStream, template.substring(start));
            }
        } catch (IOException e) {
            throw new ExportException(e);
        } finally {
            // Clearing the caches makes a later call on this instance query the waypoints, the
            // current location, the pictures, videos and notes again.
            waypoints = null;
            waypointIndexes = null;
            pictureIndexes = null;
            videoIndexes = null;
            noteDescriptors = null;
        }
    }

    /**
     * Writes the generated content for one holder, and only the branch whose holder equals
     * replacement runs. Each list is written as one placemark per item, each preceded by a
     * newline, with the cached descriptor map passed to the filler.
     */
    private void writeReplacement(Trip targetObject, OutputStream os, String replacement, ProgressSender sender)
            throws ExportException, IOException {
        if (TRIP_NAME.equals(replacement)) {
            writeString(os, TextInputValidator.replaceEntityNameSpecialChars(targetObject.getName()));
        }

        if (PLACEMARKS_HOLDER.equals(replacement)) {
            // The placemark and route holders both load waypoints through the same cache, so
            // whichever comes second reuses the first query.
            fillWaypointIndexes(targetObject);

            // A current-location waypoint, when one was added, is written last, because it is
            // appended after the stored waypoints.
            PlacemarkFiller placemarkFiller = new PlacemarkFiller(context, waypointIndexes, targetObject);

            for (Waypoint waypoint : waypoints) {
                writeString(os, "\n");
                placemarkFiller.fillValues(os, waypoint, sender);
            }
        }

        if (ROUTEPLACEMARK_HOLDER.equals(replacement)) {
            fillWaypointIndexes(targetObject);
            RoutePlacemarkFiller routePlacemarkFiller = new RoutePlacemarkFiller(context, waypointIndexes);
            routePlacemarkFiller.fillValues(os, targetObject, sender);
        }

        if (TRIPPHOTOS_HOLDER.equals(replacement)) {
            fillPictureIndexes(targetObject);
            TripPhotosPlacemarkFiller tripPhotosPlacemarkFiller =
                    new TripPhotosPlacemarkFiller(context, pictureIndexes, targetObject);

            for (Picture p : pictures) {
                writeString(os, "\n");
                tripPhotosPlacemarkFiller.fillValues(os, p, sender);
            }
        }

        if (TRIPVIDEOS_HOLDER.equals(replacement)) {
            fillVideoIndexes(targetObject);
            TripPhotosPlacemarkFiller tripVideosPlacemarkFiller =
                    new TripPhotosPlacemarkFiller(context, videoIndexes, targetObject);

            // Videos go through the same filler class as photos, with videoIndexes supplying their
            // video descriptors.
            for (Picture p : videos) {
                writeString(os, "\n");
                tripVideosPlacemarkFiller.fillValues(os, p, sender);
            }
        }

        if (TRIPNOTES_HOLDER.equals(replacement)) {
            fillNotesIndices(targetObject);
            TripNotesPlacemarkFiller tripNotesPlacemarkFiller = new TripNotesPlacemarkFiller(context);

            for (NoteDescriptor nd : noteDescriptors) {
                writeString(os, "\n");
                tripNotesPlacemarkFiller.fillValues(os, nd, sender);
            }
        }
    }

    /**
     * Loads the trip's waypoints once per fillValues call and gives each a 1-based index in cursor
     * order. Each also gets a picture type from its default media item: LANDSCAPE or PORTRAIT when
     * one exists, otherwise NO_PICTURE. wp is left holding the last waypoint read, or null when
     * there are none, for the current-location check below.
     */
    private void fillWaypointIndexes(Trip targetObject) {
        if (waypointIndexes == null) {
            waypointIndexes = new HashMap<>();
            waypoints = new ArrayList<>();

            Waypoint wp = null;
            int index = 0;
            Cursor waypointsCursor = PersistenceClient.getDaoFactory().getWaypointDao().getWaypoints(targetObject.getId());
            try {
                while (waypointsCursor.moveToNext()) {
                    wp = ObjectMapper.mapWaypoint(waypointsCursor);

                    index++;
                    TrackDescriptor imageDescriptor = new TrackDescriptor();
                    imageDescriptor.trackIndex = index;
                    Picture p = PersistenceClient.getDaoFactory().getMediaDao().getDefaultWaypointMediaItem(
                            wp.getTripId(), wp.getId(), false);
                    if (p != null) {
                        if (p.isLandscape()) {
                            imageDescriptor.pictureType = TrackDescriptor.PictureType.LANDSCAPE;
                        } else {
                            imageDescriptor.pictureType = TrackDescriptor.PictureType.PORTRAIT;
                        }
                    } else {
                        imageDescriptor.pictureType = TrackDescriptor.PictureType.NO_PICTURE;
                    }
                    waypointIndexes.put(wp.getId(), imageDescriptor);

                    waypoints.add(wp);
                }
            } finally {
                CleanupUtils.cleanupCursor(waypointsCursor);
            }

            // For an open trip, the latest track route point becomes an extra waypoint when no
            // waypoint exists or the point is newer than the last stored waypoint. With three
            // stored waypoints and a newer track point, it gets index 4. Its name depends on
            // whether track recording is running.
            if (targetObject.isOpen()) {
                Track track = PersistenceClient.getDaoFactory().getTrackDao().getLastTrackRoutePoint(
                        targetObject.getId());

                if (track != null && track.getLocation() != null && (wp == null || track.getCreated().after(wp.getCreated()))) {
                    Waypoint currentTrackWp = new Waypoint(targetObject.getId());
                    currentTrackWp.setCreated(track.getCreated());
                    currentTrackWp.setSegmentId(track.getSegmentId());
                    currentTrackWp.setLocation(track.getLocation(), true);
                    currentTrackWp.setId(CURRENT_LOCATION_OFFSET + track.getId());

                    if (TrackRouteClient.getTrackRouteService().isRecording()) {
                        currentTrackWp.setName(CURRENT_WAYPOINT);
                    } else {
                        currentTrackWp.setName(LAST_KNOWN_LOCATION);
                    }

                    index++;
                    TrackDescriptor imageDescriptor = new TrackDescriptor();
                    imageDescriptor.trackIndex = index;
                    imageDescriptor.pictureType = TrackDescriptor.PictureType.NO_PICTURE;
                    waypointIndexes.put(currentTrackWp.getId(), imageDescriptor);

                    waypoints.add(currentTrackWp);
                }
            }
        }
    }

    /**
     * Loads the trip's pictures once per fillValues call, keyed by picture id. Each gets a 1-based
     * index in cursor order, its orientation, its name, and its comment when it has one.
     */
    private void fillPictureIndexes(Trip targetObject) {
        if (pictureIndexes == null) {
            pictureIndexes = new HashMap<Integer, TrackDescriptor>();
            pictures = new ArrayList<Picture>();

            int picIndex = 0;
            Cursor picturesCursor = PersistenceClient.getDaoFactory().getMediaDao().getTripPictures(targetObject.getId());
            try {
                while (picturesCursor.moveToNext()) {
                    Picture pic = ObjectMapper.mapPicture(picturesCursor, false);

                    picIndex++;
                    TrackDescriptor picDescriptor = new TrackDescriptor();
                    picDescriptor.trackIndex = picIndex;
                    if (pic.isLandscape()) {
                        picDescriptor.pictureType = TrackDescriptor.PictureType.LANDSCAPE;
                    } else {
                        picDescriptor.pictureType = TrackDescriptor.PictureType.PORTRAIT;
                    }

                    if (pic.getComment() != null) {
                        // The comment is HTML-escaped, and a null comment leaves the descriptor's
                        // comment unset.
                        picDescriptor.comment = "" + Escaper.escapeHTML(pic.getComment());
                    }

                    picDescriptor.trackName = pic.getName();

                    pictureIndexes.put(pic.getId(), picDescriptor);

                    pictures.add(pic);
                }
            } finally {
                CleanupUtils.cleanupCursor(picturesCursor);
            }
        }
    }

    /**
     * Loads videos the same way as pictures, except every video is marked LANDSCAPE and isVideo.
     * movieURL is set only when PhotoUtils returns a source for the video.
     */
    private void fillVideoIndexes(Trip targetObject) {
        if (videoIndexes == null) {
            videoIndexes = new HashMap<>();
            videos = new ArrayList<>();

            int picIndex = 0;
            Cursor videosCursor = PersistenceClient.getDaoFactory().getMediaDao().getTripVideos(targetObject.getId());
            try {
                while (videosCursor.moveToNext()) {
                    Picture pic = ObjectMapper.mapPicture(videosCursor, false);

                    picIndex++;
                    TrackDescriptor picDescriptor = new TrackDescriptor();
                    picDescriptor.trackIndex = picIndex;
                    picDescriptor.pictureType = TrackDescriptor.PictureType.LANDSCAPE;
                    picDescriptor.isVideo = true;

                    String url = PhotoUtils.getYoutubeSrcForVideo(pic, context);
                    if (url != null) {
                        picDescriptor.movieURL = url;
                    }

                    if (pic.getComment() != null) {
                        picDescriptor.comment = "" + Escaper.escapeHTML(pic.getComment());
                    }

                    picDescriptor.trackName = pic.getName();

                    videoIndexes.put(pic.getId(), picDescriptor);

                    videos.add(pic);
                }
            } finally {
                CleanupUtils.cleanupCursor(videosCursor);
            }
        }
    }

    /**
     * Each note descriptor carries its 1-based position and the cursor's total count, so the
     * second of five notes gets index 2 and total 5. The query skips waypoint notes, the same
     * query that decides whether the notes folder holder is kept.
     */
    private void fillNotesIndices(Trip trip) {
        if (noteDescriptors == null) {
            noteDescriptors = new ArrayList<>();

            int noteIndex = 0;
            Cursor notesCursor = PersistenceClient.getDaoFactory().getNoteDao().
                    getTripNotesWithoutWaypointNotes(trip.getId());
            try {
                while (notesCursor.moveToNext()) {
                    Note note = ObjectMapper.mapNote(notesCursor);

                    noteIndex++;

                    NoteDescriptor nd = new NoteDescriptor();
                    nd.index = noteIndex;
                    nd.total = notesCursor.getCount();
                    nd.creation = note.getCreated();
                    nd.text = note.getText();

                    noteDescriptors.add(nd);
                }
            } finally {
                CleanupUtils.cleanupCursor(notesCursor);
            }
        }
    }

    /**
     * Builds the first-pass values. Each folder, styles and screen-overlay value is a sub-template
     * rendered by SimpleFiller into a buffer, with a null progress sender, then decoded to text.
     */
    @Override
    public Map<String, String> getValues(Trip targetObject) throws ExportException {
        Map<String, String> result = new HashMap<String, String>();

        SimpleFiller stylesFiller = new SimpleFiller(context, "kml/StylesTemplate.xml");
        ByteArrayOutputStream stylesOut = new ByteArrayOutputStream();
        stylesFiller.fillValues(stylesOut, targetObject, null);
        result.put(STYLES_HOLDER, EncodingUtils.decode(stylesOut.toByteArray()));

        SimpleFiller screenOverlaysFiller = new SimpleFiller(context, "kml/ScreenOverlaysTemplate.xml");
        ByteArrayOutputStream screenOverlaysOut = new ByteArrayOutputStream(8192);
        screenOverlaysFiller.fillValues(screenOverlaysOut, targetObject, null);
        result.put(SCREENOVERLAYS_HOLDER, EncodingUtils.decode(screenOverlaysOut.toByteArray()));

        SimpleFiller photosFolderFiller = new SimpleFiller(context, "kml/PhotosFolderTemplate.xml");
        ByteArrayOutputStream photosFolderOut = new ByteArrayOutputStream(8192);
        photosFolderFiller.fillValues(photosFolderOut, targetObject, null);
        result.put(PHOTOSFOLDER_HOLDER, EncodingUtils.decode(photosFolderOut.toByteArray()));
        SimpleFiller videosFolderFiller = new SimpleFiller(context, "kml/VideosFolderTemplate.xml");
        ByteArrayOutputStream videosFolderOut = new ByteArrayOutputStream(8192);
        videosFolderFiller.fillValues(videosFolderOut, targetObject, null);
        result.put(VIDEOSFOLDER_HOLDER, EncodingUtils.decode(videosFolderOut.toByteArray()));

        SimpleFiller notesFolderFiller = new SimpleFiller(context, "kml/NotesFolder.xml");
        ByteArrayOutputStream notesFolderOut = new ByteArrayOutputStream(8192);
        notesFolderFiller.fillValues(notesFolderOut, targetObject, null);
        result.put(NOTESFOLDER_HOLDER, EncodingUtils.decode(notesFolderOut.toByteArray()));

        SimpleFiller waypointsFolderFiller = new SimpleFiller(context, "kml/WaypointsFolderTemplate.xml");
        ByteArrayOutputStream waypointsFolderOut = new ByteArrayOutputStream(8192);
        waypointsFolderFiller.fillValues(waypointsFolderOut, targetObject, null);
        result.put(WAYPOINTSFOLDER_HOLDER, EncodingUtils.decode(waypointsFolderOut.toByteArray()));

        SimpleFiller routeFolderFiller = new SimpleFiller(context, "kml/RouteFolderTemplate.xml");
        ByteArrayOutputStream routeFolderOut = new ByteArrayOutputStream(8192);
        routeFolderFiller.fillValues(routeFolderOut, targetObject, null);
        result.put(ROUTEFOLDER_HOLDER, EncodingUtils.decode(routeFolderOut.toByteArray()));

        // writeReplacement applies the same character replacement, so the trip name reads alike
        // whichever pass writes it.
        result.put(TRIP_NAME, TextInputValidator.replaceEntityNameSpecialChars(targetObject.getName()));

        return result;
    }
}
