/*
 * Fills the trackpoint template for one Track with the latitude, longitude and altitude of its
 * location, plus its creation time split into a date string and a time string using patterns from
 * string resources.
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

public class GpxTrackpointTemplateFiller extends TemplateFiller<Track> {

	private static final String LATITUDE_HOLDER = "{{__LATITUDE__}}";
	private static final String LONGITUDE_HOLDER = "{{__LONGITUDE__}}";
	private static final String ELEVATION_HOLDER = "{{__ELEVATION__}}";
	private static final String DATE_HOLDER = "{{__DATE__}}";
	private static final String TIME_HOLDER = "{{__TIME__}}";
	
	SimpleDateFormat timeFormatter;
	SimpleDateFormat dateFormatter;

	public GpxTrackpointTemplateFiller(Context context) {
		super(context);
		this.context = context;
		// SimpleDateFormat built from a pattern alone uses the default locale; each filler keeps
		// its own formatters, which are not thread-safe.
		timeFormatter = new SimpleDateFormat(context.getString(R.string.GpxExport_time_format));
		dateFormatter = new SimpleDateFormat(context.getString(R.string.GpxExport_date_format));
	}

	@Override
	protected String getTemplateName() {
		return "gpx/TrackPointTemplate.xml";
	}

	@Override
	protected String[] getPlaceHolderNames() {
		return new String[]{LATITUDE_HOLDER, LONGITUDE_HOLDER, ELEVATION_HOLDER, DATE_HOLDER, TIME_HOLDER};
	}

	/**
	 * Requires a non-null location, and the document filler skips points without one. The floats
	 * become text through Float.toString, so 48.25f gives '48.25' but a value below 0.001, such as
	 * 0.0005f, gives '5.0E-4'.
	 */
	@Override
	public Map<String, String> getValues(Track targetObject) throws ExportException {
		Map<String, String> result = new HashMap<String, String>();
		
		float lat = targetObject.getLocation().getLatitude();
		float lon = targetObject.getLocation().getLongitude();
		float alt = targetObject.getLocation().getAltitude();

		result.put(LONGITUDE_HOLDER, "" + lon);
		result.put(LATITUDE_HOLDER, "" + lat);
		result.put(ELEVATION_HOLDER, "" + alt);
		
		result.put(DATE_HOLDER, dateFormatter.format(targetObject.getCreated()));
		result.put(TIME_HOLDER, timeFormatter.format(targetObject.getCreated()));
		return result;
	}


}
