/*
 * Turns one Track point into a GPX waypoint by supplying the values for the six holders of the
 * gpx/WaypointTemplate.xml template, which the TemplateFiller superclass loads and fills.
 * getValues reads latitude, longitude and altitude from the point's location and XML-escapes its
 * name. It splits the creation time into separate date and time strings with two formatters built
 * once in the constructor.
 */
package com.fenlatro.mobile.tripjournal.emailexport.gpx;

import android.content.Context;

import com.fenlatro.mobile.tripjournal.emailexport.kmzexport.kmz.ExportException;
import com.fenlatro.mobile.tripjournal.exporter.TemplateFiller;
import com.fenlatro.mobile.tripjournal.model.Track;
import com.fenlatro.mobile.tripjournallite.R;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;

public class GpxWaypointTemplateFiller extends TemplateFiller<Track> {

    private static final String LATITUDE_HOLDER = "{{__LATITUDE__}}";
    private static final String LONGITUDE_HOLDER = "{{__LONGITUDE__}}";
    private static final String ELEVATION_HOLDER = "{{__ELEVATION__}}";
    private static final String DATE_HOLDER = "{{__DATE__}}";
    private static final String TIME_HOLDER = "{{__TIME__}}";
    private static final String NAME_HOLDER = "{{__NAME__}}";

    /**
     * The date and time patterns come from string resources, so changing those resources changes
     * the exported date and time text without touching this class.
     */
    SimpleDateFormat dateFormatter;
    SimpleDateFormat timeFormatter;

    public GpxWaypointTemplateFiller(Context context) {
        super(context);

        this.context = context;
        dateFormatter = new SimpleDateFormat(context.getString(R.string.GpxExport_date_format));
        timeFormatter = new SimpleDateFormat(context.getString(R.string.GpxExport_time_format));
    }

    @Override
    protected String[] getPlaceHolderNames() {
        return new String[]{
                LATITUDE_HOLDER,
                LONGITUDE_HOLDER,
                ELEVATION_HOLDER,
                DATE_HOLDER,
                TIME_HOLDER,
                NAME_HOLDER
        };
    }

    @Override
    protected String getTemplateName() {
        return "gpx/WaypointTemplate.xml";
    }

    @Override
    public Map<String, String> getValues(Track targetObject) throws ExportException {
        Map<String, String> result = new HashMap<String, String>();
        float lat = targetObject.getLocation().getLatitude();
        float lon = targetObject.getLocation().getLongitude();
        float alt = targetObject.getLocation().getAltitude();
        result.put(LONGITUDE_HOLDER, lon + "");
        result.put(LATITUDE_HOLDER, lat + "");
        result.put(ELEVATION_HOLDER, alt + "");
        // The name goes inside XML markup, so it is escaped first; a name containing & is written
        // as &amp;.
        result.put(NAME_HOLDER, StringEscapeUtils.escapeXml(targetObject.getName()));
        // The date and time holders are both formatted from the same getCreated value, so together
        // they give one moment.
        result.put(DATE_HOLDER, dateFormatter.format(targetObject.getCreated()));
        result.put(TIME_HOLDER, timeFormatter.format(targetObject.getCreated()));

        return result;
    }
}
