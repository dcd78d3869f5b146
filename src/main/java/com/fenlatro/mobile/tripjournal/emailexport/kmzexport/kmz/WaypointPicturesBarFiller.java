/*
 * Builds the values for the KML template kml/WaypointPicsBarTemplate.xml from one TrackDescriptor.
 * getPlaceHolderNames lists the seven tokens, getTemplateName gives the template path, and
 * getValues maps each token to its text for that descriptor.
 */
package com.fenlatro.mobile.tripjournal.emailexport.kmzexport.kmz;

import android.content.Context;

import com.fenlatro.mobile.tripjournal.common.Escaper;
import com.fenlatro.mobile.tripjournal.exporter.TemplateFiller;

import java.util.HashMap;
import java.util.Map;

public class WaypointPicturesBarFiller extends TemplateFiller<TrackDescriptor> {
    private static final String ID_HOLDER = "{{__ID__}}";
    private static final String ORIENTATION_HOLDER = "{{__ORIENTATION__}}";
    private static final String COMMENT_HOLDER = "{{__COMMENT__}}";
    private static final String TITLE_HOLDER = "{{__TITLE__}}";
    private static final String WAYPOINT_ID_HOLDER = "{{__WP_ID__}}";
    private static final String WAYPOINT_PIC_ID_HOLDER = "{{__WP_PIC_ID__}}";
    private static final String MOVIE_URL_HOLDER = "{{__MOVIE_URL__}}";

    @Override
    protected String[] getPlaceHolderNames() {
        return new String[]{
                ID_HOLDER,
                ORIENTATION_HOLDER,
                WAYPOINT_ID_HOLDER,
                WAYPOINT_PIC_ID_HOLDER,
                TITLE_HOLDER,
                COMMENT_HOLDER,
                MOVIE_URL_HOLDER
        };
    }

    public WaypointPicturesBarFiller(final Context context) {
        super(context);
    }

    @Override
    protected String getTemplateName() {
        return "kml/WaypointPicsBarTemplate.xml";
    }

    @Override
    public Map<String, String> getValues(TrackDescriptor media) throws ExportException {
        // The "" + prefixes turn the numeric fields into decimal text, so a trackIndex of 3
        // becomes "3". The same trackIndex fills both the ID and the WP_PIC_ID tokens.
        Map<String, String> values = new HashMap<String, String>();
        values.put(ID_HOLDER, "" + media.trackIndex);
        values.put(ORIENTATION_HOLDER, media.pictureType.getStyle());
        values.put(WAYPOINT_ID_HOLDER, "" + media.waypointId);
        values.put(WAYPOINT_PIC_ID_HOLDER, "" + media.trackIndex);
        values.put(TITLE_HOLDER, media.trackName);

        // The comment is HTML-escaped before insertion. When it is null, its key is left out of
        // the map altogether rather than mapped to an empty string.
        if (media.comment != null) {
            values.put(COMMENT_HOLDER, "" + Escaper.escapeHTML(media.comment));
        }

        // The movie URL is inserted without escaping, and its key is omitted when the URL is null.
        if (media.movieURL != null)
            values.put(MOVIE_URL_HOLDER, "" + media.movieURL);

        return values;
    }
}
