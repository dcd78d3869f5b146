/*
 * Writes the route placemarks of a trip as KML. The first is a "Tracking on" placemark whose line
 * string is streamed from the trip's recorded track points. The second is a "Tracking off"
 * placemark holding the connector lines between consecutive segments. The first is written holder
 * by holder so that large coordinate lists go straight to the output stream; the second uses the
 * base class's map-based filling through getValues. extractCoordinates fills the shared
 * lineStringForConnectors buffer, so it must run before the second placemark is rendered; when the
 * trip has no tracks it still runs with its track output discarded.
 */
package com.fenlatro.mobile.tripjournal.emailexport.kmzexport.kmz;

import android.content.Context;
import android.database.Cursor;

import com.fenlatro.mobile.tripjournal.exporter.TemplateFiller;
import com.fenlatro.mobile.tripjournal.model.Track;
import com.fenlatro.mobile.tripjournal.model.Trip;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.persistence.sql.ObjectMapper;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fills the placemark for tracks data.
 */
public class RoutePlacemarkFiller extends TemplateFiller<Trip> {

    private static final String NAME_HOLDER = "{{__NAME__}}";
    private static final String LINESTRING_HOLDER = "{{__LINESTRING__}}";
    private static final String DESCRIPTION_HOLDER = "{{__DESCRIPTION__}}";
    private static final String STYLE_HOLDER = "{{__STYLE__}}";
    private static final int SEGMENT_LIMIT = 5000;
    private RouteDescriptionFiller routeDescriptionFiller;
    private LineStringFiller lineStringFiller;
    private boolean drawRoute;
    private StringBuilder lineStringForConnectors;
    /**
     * Cached track count; -1 means not yet queried, so the database is asked only on the first
     * fillValues call of this instance.
     */
    private int trackCount = -1;

    public RoutePlacemarkFiller(Context context, Map<Integer, TrackDescriptor> id2index) {
        super(context);
        routeDescriptionFiller = new RouteDescriptionFiller(context);
        lineStringFiller = new LineStringFiller(context);
    }

    @Override
    protected String[] getPlaceHolderNames() {
        return new String[]{NAME_HOLDER, LINESTRING_HOLDER, DESCRIPTION_HOLDER, STYLE_HOLDER};
    }

    @Override
    protected String getTemplateName() {
        return "kml/RoutePlacemarkTemplate.xml";
    }

    @Override
    public void fillValues(OutputStream os, Trip trip, ProgressSender sender) throws ExportException {
        if (trackCount == -1){
            trackCount = PersistenceClient.getDaoFactory().getTrackDao().getTrackCount(trip.getId());
        }

        if (trackCount > 0){
            try {

                loadTemplate();

                Map<Integer, String> indexes2holders = getHolderPositions(template, getPlaceHolderNames());

                int start = 0;
                int index = 0;
                // Copies the template text between holders and writes each holder's replacement;
                // substring(start, key) needs the entries in ascending position order, or it
                // throws.
                for (Map.Entry<Integer, String> entry: indexes2holders.entrySet()) {
                    writeString(os, template.substring(start, entry.getKey()));
                    // Moves past the holder text itself so the holder never reaches the output.
                    start = entry.getKey() + entry.getValue().length();
                    writeReplacement(trip, os, entry.getValue(), sender);
                    index++;
                }

                // Copies the template tail after the last holder.
                if (start < template.length()){
                    writeString(os, template.substring(start));
                }


            } catch (IOException e) {
                throw new ExportException(e);
            }

        } else {
            // only the connector lines are needed, the track output is discarded
            extractCoordinates(trip, new OutputStream() {
                @Override
                public void write(int oneByte) throws IOException {

                }
            });

        }

        // The second placemark is rendered into a buffer and then copied to the output in one
        // write; with drawRoute false, getValues supplies the "Tracking off" name, the connector
        // lines and the waypoint route style.
        StringBuilder sb = new StringBuilder(50*1024);
        StringBuilderOuputStream sBuilderOuputStream = new StringBuilderOuputStream(sb);

        drawRoute = false;
        super.fillValues(sBuilderOuputStream, trip, sender);

        try {
            writeString(os, sb.toString());
        } catch (IOException e) {
            throw new ExportException(e);
        }
    }

    private void writeReplacement(Trip trip, OutputStream os, String replacement, ProgressSender sender) throws ExportException, IOException {
        // The four checks are independent, and a holder that matches none of them writes nothing.
        if (NAME_HOLDER.equals(replacement)) {
            writeString(os, "Tracking on");
        }
        if (DESCRIPTION_HOLDER.equals(replacement)){
            StringBuilder sb = getDescription(trip);
            writeString(os, sb.toString());
        }
        if (STYLE_HOLDER.equals(replacement)){
            writeString(os, "trackRouteStyle");
        }
        if (LINESTRING_HOLDER.equals(replacement)) {
            extractCoordinates(trip, os);
        }
    }

    @Override
    public Map<String, String> getValues(Trip trip) throws ExportException {
        Map<String, String> result = new HashMap<String, String>();

        // The description is added in every case; the other three values are added only when
        // drawRoute is false.
        result.put(DESCRIPTION_HOLDER, getDescription(trip).toString());


        if (! drawRoute) {
            result.put(NAME_HOLDER, "Tracking off");

            // Empty string when extractCoordinates has not run on this instance.
            result.put(LINESTRING_HOLDER, lineStringForConnectors != null ? lineStringForConnectors.toString() : "");
            result.put(STYLE_HOLDER, "waypointRouteStyle");
        }
        return result;
    }

    /**
     * Renders the route description template into a fresh StringBuilder through
     * StringBuilderOuputStream.
     */
    private StringBuilder getDescription(Trip trip) throws ExportException {
        StringBuilder sb = new StringBuilder(1024);
        StringBuilderOuputStream sOuputStream = new StringBuilderOuputStream(sb);
        routeDescriptionFiller.fillValues(sOuputStream, trip, DUMMY_PROGRESS);
        return sb;
    }

    private void extractCoordinates(Trip trip, OutputStream os) throws ExportException {
        Cursor trackCursor = null;

        // The connector buffer is recreated on each call, so connectors from an earlier call do
        // not pile up.
        lineStringForConnectors = new StringBuilder(50*1024);
        StringBuilderOuputStream lineConnectorsOuputStream = new StringBuilderOuputStream(lineStringForConnectors);
        try{
            boolean firstPointAdded = false;
            trackCursor = PersistenceClient.getDaoFactory().getTrackDao().getCompleteRouteTrack(trip.getId());
            List<Track> forLine = new ArrayList<>();
            Track lastTrack = null;
            // Points are grouped into runs with the same segment id. E.g. points 1, 2, 3 in
            // segment A and 4, 5 in B: point 1 starts A; points 2 and 3 build [1,2,3]; point 4
            // flushes [1,2,3] and adds connector (3,4); point 5 builds [4,5], which is flushed
            // after the loop. A single-point segment writes no line of its own, only connectors.
            // Null tracks and tracks without a location are skipped and leave lastTrack unchanged.
            while(trackCursor.moveToNext()){
                Track track = ObjectMapper.mapTrack(trackCursor);
                if (track != null && track.getLocation() != null){
                    if ((lastTrack == null) || (track.getSegmentId() != lastTrack.getSegmentId())){

                        if (! forLine.isEmpty()){
                            lineStringFiller.fillValues(os, new TrackHolder(forLine), DUMMY_PROGRESS);
                            forLine.clear();
                            firstPointAdded = false;
                        }

                        // connect the end of the previous segment with the start of the new one
                        if (lastTrack != null){
                            lineStringFiller.fillValues(lineConnectorsOuputStream, new TrackHolder(Arrays.asList(lastTrack, track)), DUMMY_PROGRESS);
                        }

                    } else {
                        if (!firstPointAdded){
                            firstPointAdded = true;
                            // On the second point of a run, the run's first point (still held in
                            // lastTrack) is added first; after a chunk flush this is the last
                            // point already written, so consecutive chunks join up.
                            forLine.add(lastTrack);
                        }
                        forLine.add(track);

                        // After 5001 points the chunk is written and cleared. firstPointAdded
                        // is reset, so the next chunk starts again at the last written point.
                        if (forLine.size() > SEGMENT_LIMIT){
                            lineStringFiller.fillValues(os, new TrackHolder(forLine), DUMMY_PROGRESS);
                            forLine.clear();
                            firstPointAdded = false;
                        }
                    }

                    lastTrack = track;
                }
            }

            // Flushes the final run, which the loop leaves pending.
            if (! forLine.isEmpty()){
                lineStringFiller.fillValues(os, new TrackHolder(forLine), DUMMY_PROGRESS);
            }

        } finally {
            if (trackCursor != null){
                trackCursor.close();
            }
        }
    }
}
