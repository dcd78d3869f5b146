/*
 * Turns a track point's location into the coordinates value for the point template. The result is
 * longitude then latitude, joined by a comma.
 */
package com.fenlatro.mobile.tripjournal.emailexport.kmzexport.kmz;

import android.content.Context;

import com.fenlatro.mobile.tripjournal.exporter.TemplateFiller;
import com.fenlatro.mobile.tripjournal.model.Track;
import com.fenlatro.mobile.tripjournallite.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Fills a placemark point information.
 * 
 */
public class PlacemarkPointFiller extends TemplateFiller<Track> {

	/* The data place holders */
	private static final String COORDINATES_HOLDER = "{{__COORDINATES__}}";

	/* The number format to display WGS84 coordinates */
	private NumberFormat NF;



	/**
	 * Constructor.
	 * 
	 * @param context
	 *            - The application context.
	 */
	public PlacemarkPointFiller(Context context) {
		super(context);

		// Locale.US symbols keep '.' as the decimal separator whatever the device locale is, so
		// the ',' added in getValues stays the only separator between the two numbers.
		this.NF = new DecimalFormat(context.getString(R.string.KMZ_coordinates_format_long), new DecimalFormatSymbols(Locale.US));
	}

	@Override
	protected String[] getPlaceHolderNames() {
		return new String[] { COORDINATES_HOLDER };
	}

	@Override
	protected String getTemplateName() {
		return "kml/PlacemarkPointTemplate.xml";
	}

	@Override
	public Map<String, String> getValues(Track waypoint) throws ExportException {

		StringBuilder result = new StringBuilder();

		// KML coordinates list longitude before latitude. With no location, the placeholder maps
		// to an empty string instead of being left out.
		if (waypoint.getLocation() != null) {
			result.append(NF.format(waypoint.getLocation().getLongitude()));
			result.append(",");
			result.append(NF.format(waypoint.getLocation().getLatitude()));
		}

		String coordinatesString = result.toString();

		Map<String, String> map = new HashMap<String, String>();
		map.put(COORDINATES_HOLDER, coordinatesString);

		return map;
	}
}
