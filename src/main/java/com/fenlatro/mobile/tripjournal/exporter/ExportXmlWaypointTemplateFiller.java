/*
 * Builds the placeholder-to-value map for one waypoint-like item (a Track) in a waypoint export
 * template: escaped name, formatted creation date, an optional coordinate element, photos, videos,
 * notes and a nested location block. Subclasses add photo and video values through the shared
 * result map. getValues fills photos, then videos, notes and location, each writing into that map.
 * The document filler calls this class once per stored waypoint and for an extra first point taken
 * from a lone track or a located media item.
 */
package com.fenlatro.mobile.tripjournal.exporter;

import android.content.Context;
import android.database.Cursor;

import com.fenlatro.mobile.tripjournal.common.CleanupUtils;
import com.fenlatro.mobile.tripjournal.common.DateFormatUtils;
import com.fenlatro.mobile.tripjournal.common.EncodingUtils;
import com.fenlatro.mobile.tripjournal.common.MeasurementsUtil;
import com.fenlatro.mobile.tripjournal.emailexport.kmzexport.kmz.ExportException;
import com.fenlatro.mobile.tripjournal.facebook.exportxml.FacebookXmlLocationTemplateFiller;
import com.fenlatro.mobile.tripjournal.facebook.exportxml.FacebookXmlNoteTemplateFiller;
import com.fenlatro.mobile.tripjournal.model.LocationData;
import com.fenlatro.mobile.tripjournal.model.Note;
import com.fenlatro.mobile.tripjournal.model.Track;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.persistence.sql.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;

public abstract class ExportXmlWaypointTemplateFiller extends TemplateFiller<Track> {

	protected static final String NAME_HOLDER = "{{__NAME__}}";
	protected static final String CREATION_DATE_HOLDER = "{{__CREATION_DATE__}}";
	protected static final String COORDINATE_HOLDER = "{{__COORDINATE__}}";
	protected static final String PHOTOS_HOLDER = "{{__PHOTOS__}}";
	protected static final String VIDEOS_HOLDER = "{{__VIDEOS__}}";
	protected static final String NOTES_HOLDER = "{{__NOTES__}}";
	protected static final String LOCATION_HOLDER = "{{__LOCATION__}}";

	protected static final String COORDINATE_START_TAG = "<coordinate>";
	protected static final String COORDINATE_END_TAG = "</coordinate>";
	protected static final String VIDEOS_START_TAG = "<videos>";
	protected static final String VIDEOS_END_TAG = "</videos>" ;
	
	
	
	public ExportXmlWaypointTemplateFiller(Context context) {
		super(context);
	}

	@Override
	public Map<String, String> getValues(Track waypoint)
			throws ExportException {
		final Map<String, String> result = new HashMap<String, String>();

		result.put(NAME_HOLDER,
				StringEscapeUtils.escapeXml(waypoint.getName()));
		
		result.put(CREATION_DATE_HOLDER, DateFormatUtils.formatFacebookExportDateTime(context,
				waypoint.getCreated()));

		LocationData locationData = waypoint.getLocation();
		if (locationData != null) {
			String longitude = MeasurementsUtil
					.formatFacebookXmlCoordinate(locationData.getLongitude());
			String latitude = MeasurementsUtil
					.formatFacebookXmlCoordinate(locationData.getLatitude());
			String altitude = MeasurementsUtil
					.getLocationAltitude(locationData);
			// getCreated must be non-null when a location exists, since its time in milliseconds
			// is the last coordinate field. For example, a waypoint with location and creation
			// time 1000 ms yields "<coordinate>lon,lat,alt,1000</coordinate>".
			long timestampMilliseconds = waypoint.getCreated().getTime();

			result.put(COORDINATE_HOLDER, COORDINATE_START_TAG + longitude
					+ "," + latitude + "," + altitude + ","
					+ timestampMilliseconds + COORDINATE_END_TAG);
		} else {
			result.put(COORDINATE_HOLDER, "");
		}

		addWaypointPhotos(waypoint, result);
		try
		{
			// An IOException from video handling is wrapped so getValues only ever throws
			// ExportException.
			addVideos(waypoint, result);
		} catch(IOException e)
		{
			throw new ExportException(e);
		}
		addWaypointNotes(waypoint, result);
		addWaypointLocation(waypoint, result);

		return result;
	}

	/**
	 * Renders the nested location template for this waypoint into a memory buffer and stores the
	 * decoded text under the location placeholder.
	 */
	private void addWaypointLocation(Track waypoint,
			final Map<String, String> result) throws ExportException {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream(8192);
		FacebookXmlLocationTemplateFiller locationTemplateFiller = new FacebookXmlLocationTemplateFiller(
				context);
		locationTemplateFiller.fillValues(outputStream, waypoint, DUMMY_PROGRESS);
		result.put(LOCATION_HOLDER, EncodingUtils.decode(outputStream.toByteArray()));
	}

	protected abstract void addVideos(Track waypoint,
			Map<String, String> result) throws ExportException, IOException;

	protected abstract void addWaypointPhotos(Track waypoint,
			Map<String, String> result) throws ExportException;

	/**
	 * Collects the non-blank notes for this trip and waypoint into one buffer, skipping null or
	 * whitespace-only text. The notes placeholder is always set, to an empty string when there are
	 * no notes. The cursor is released in finally even if a note fails to render.
	 */
	protected void addWaypointNotes(Track waypoint,
			Map<String, String> resultHolderValue) throws ExportException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream(8192);
		Cursor cursor = null;
		FacebookXmlNoteTemplateFiller noteTemplateFiller = new FacebookXmlNoteTemplateFiller(
				context);
		try {
			cursor = PersistenceClient.getDaoFactory().getNoteDao()
					.getWaypointNotes(waypoint.getTripId(), waypoint.getId());
			if (cursor.moveToFirst()) {
				do {
					Note note = ObjectMapper.mapNote(cursor);
					String noteText = note.getText();
					if ((noteText != null) && !noteText.trim().equals("")) {
						noteTemplateFiller.fillValues(baos, note,
								DUMMY_PROGRESS);
					}
				} while (cursor.moveToNext());
			}
		} finally {
			CleanupUtils.cleanupCursor(cursor);
		}
		resultHolderValue.put(NOTES_HOLDER, EncodingUtils.decode(baos.toByteArray()));
	}

	@Override
	protected String[] getPlaceHolderNames() {
		return new String[] { NAME_HOLDER, CREATION_DATE_HOLDER,
				COORDINATE_HOLDER, PHOTOS_HOLDER, VIDEOS_HOLDER, NOTES_HOLDER,
				LOCATION_HOLDER };
	}

	@Override
	protected String getTemplateName() {

		return "facebook/FacebookXmlWaypointTemplate.xml";
	}
}
