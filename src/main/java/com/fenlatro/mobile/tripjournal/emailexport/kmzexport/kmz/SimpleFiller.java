/*
 * Emits the KML template whose name is given at construction; with no placeholder names and an
 * empty value map, nothing in it is replaced.
 */
package com.fenlatro.mobile.tripjournal.emailexport.kmzexport.kmz;

import android.content.Context;

import com.fenlatro.mobile.tripjournal.exporter.TemplateFiller;
import com.fenlatro.mobile.tripjournal.model.Trip;

import java.util.HashMap;
import java.util.Map;

/**
 * Simple filler for the kml documents that don't have holders.
 */
public class SimpleFiller extends TemplateFiller<Trip> {

    /**
     * Template resource name returned by getTemplateName, fixed for the life of the instance.
     */
    private String targetTemplate;

    public SimpleFiller(Context context, String template) {
        super(context);
        this.targetTemplate = template;
    }

    @Override
    protected String[] getPlaceHolderNames() {
        return new String[0];
    }

    @Override
    protected String getTemplateName() {
        return targetTemplate;
    }

    @Override
    public Map<String, String> getValues(Trip target) {
        return new HashMap<String, String>();
    }
}
