/*
 * Writes the KML line string template with one coordinate line per track point. fillValues is
 * overridden to stream the template: it copies the literal text between placeholder positions and
 * writes the coordinates straight to the output through writeReplacement, without building a value
 * map.
 */
package com.fenlatro.mobile.tripjournal.emailexport.kmzexport.kmz;

import android.content.Context;

import com.fenlatro.mobile.tripjournal.exporter.TemplateFiller;
import com.fenlatro.mobile.tripjournal.model.LocationData;
import com.fenlatro.mobile.tripjournal.model.Track;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Generates the KML line string from a given trip.
 */
public class LineStringFiller extends TemplateFiller<TrackHolder> {
	private static final String	COORDINATES_HOLDER	= "{{__COORDINATES__}}";

	public LineStringFiller(Context context) {
		super(context);
	}

	@Override
	protected String[] getPlaceHolderNames() {
		return new String[] { COORDINATES_HOLDER };
	}

	@Override
	protected String getTemplateName() {
		return "kml/LineStringTemplate.xml";
	}

	@Override
	public Map<String, String> getValues(TrackHolder targetObject) throws ExportException {
		// Not needed here. We use the writeReplacement method.
		return null;
	}

	@Override
	public void fillValues(OutputStream outStream, TrackHolder trip, ProgressSender progressSender) throws ExportException {
		loadTemplate();
		// The loop writes the template pieces in iteration order, so it depends on the entries
		// arriving in ascending position order.
		Map<Integer, String> indexes2holders = getHolderPositions(template, getPlaceHolderNames());

		int start = 0;
		int index = 0;
		try {
			for (Map.Entry<Integer, String> entry : indexes2holders.entrySet()) {
				writeString(outStream, template.substring(start, entry.getKey()));

				// Moves past the token. For template "A{{__COORDINATES__}}B", the token sits at
				// position 1 and is 19 characters long, so "A" is written, start becomes 20, and
				// the tail "B" is written after the loop.
				start = entry.getKey() + entry.getValue().length();

				writeReplacement(trip, outStream, entry.getValue(), progressSender);

				index++;
			}

			// Writes any template text after the last token.
			if (start < template.length()) {
				writeString(outStream, template.substring(start));
			}
		} catch (IOException e) {
			throw new ExportException(e);
		}
	}

	private void writeReplacement(TrackHolder trip, OutputStream os, String replacement, ProgressSender sender)
					throws ExportException, IOException {

		if (COORDINATES_HOLDER.equals(replacement)) {
			// Each track with a location becomes one "longitude,latitude,altitude" line in KML
			// order. A track with no location writes an empty string.
			for (Track track : trip.getTracks()) {

				StringBuilder b = new StringBuilder(200);
				LocationData locationData = track.getLocation();
				if (locationData != null) {
					// Longitude, latitude, altitude
					b.append(locationData.getLongitude()).append(',');
					b.append(locationData.getLatitude()).append(',');
					b.append(locationData.getAltitude()).append('\n');
				}
				writeString(os, b.toString());
			}
		}
	}
} //LineStringFiller
