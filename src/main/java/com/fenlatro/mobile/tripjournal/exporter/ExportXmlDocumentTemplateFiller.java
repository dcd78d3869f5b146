/*
 * Streams a trip export document by copying a template and replacing each placeholder, in position
 * order, with trip values or with output from nested fillers for photos, videos, route, waypoints
 * and notes. fillValues walks the template, and writeReplacement decides what to write for each
 * placeholder. Photos, videos and video coordinates come from subclasses. Waypoints go through the
 * exportXmlWaypointTemplateFiller field, which a subclass must set before the waypoints
 * placeholder is reached. Notes, route, the waypoint list and the trip ID are read from the
 * persistence layer during the walk.
 */
package com.fenlatro.mobile.tripjournal.exporter;

import android.content.Context;
import android.database.Cursor;

import com.fenlatro.mobile.tripjournal.common.CleanupUtils;
import com.fenlatro.mobile.tripjournal.common.DateFormatUtils;
import com.fenlatro.mobile.tripjournal.emailexport.kmzexport.kmz.ExportException;
import com.fenlatro.mobile.tripjournal.facebook.exportxml.FacebookXmlNoteTemplateFiller;
import com.fenlatro.mobile.tripjournal.facebook.exportxml.FacebookXmlRouteTemplateFiller;
import com.fenlatro.mobile.tripjournal.model.MediaExport;
import com.fenlatro.mobile.tripjournal.model.Note;
import com.fenlatro.mobile.tripjournal.model.Picture;
import com.fenlatro.mobile.tripjournal.model.Track;
import com.fenlatro.mobile.tripjournal.model.Trip;
import com.fenlatro.mobile.tripjournal.model.Waypoint;
import com.fenlatro.mobile.tripjournal.persistence.MediaDao;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.persistence.TrackDao;
import com.fenlatro.mobile.tripjournal.persistence.WaypointDao;
import com.fenlatro.mobile.tripjournal.persistence.sql.ObjectMapper;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;

public abstract class ExportXmlDocumentTemplateFiller extends TemplateFiller<Trip> {

	protected static final String TRIP_NAME = "{{__TRIPNAME__}}";
	protected static final String START_DATE = "{{__STARTDATE__}}";
	protected static final String END_DATE = "{{__ENDDATE__}}";
	protected static final String TRIP_ID = "{{__TRIPID__}}";
	protected static final String PHOTOS_HOLDER = "{{__PHOTOS__}}";
	protected static final String ROUTE_HOLDER = "{{__ROUTE__}}";
	protected static final String WAYPOINTS_HOLDER = "{{__WAYPOINTS__}}";
	protected static final String NOTES_HOLDER = "{{__NOTES__}}";

	protected static final String VIDEOS_START_TAG = "<videos>";
	protected static final String VIDEOS_END_TAG = "</videos>";
	protected static final String VIDEOS_HOLDER = "{{__VIDEOS__}}";

	protected static final String END_DATE_START_TAG = "<end-date>";
	protected static final String END_DATE_END_TAG = "</end-date>";
	
	protected static final String FIRST_TRACK_POINT = "First Track Point";

	/**
	 * Not assigned in this class; addWaypoints and the extra first-point waypoint dereference it,
	 * so it must be non-null before the waypoints placeholder is written.
	 */
	protected ExportXmlWaypointTemplateFiller exportXmlWaypointTemplateFiller;

	public ExportXmlDocumentTemplateFiller(Context context) {
		super(context);
	}

	/**
	 * Writes only trip-level notes, meaning those not attached to a waypoint. Notes whose text is
	 * null or only whitespace are skipped, and the cursor is released in finally even when a note
	 * fails to render.
	 */
	protected void addTripNotes(Trip target, OutputStream outputStream)
			throws ExportException {
		FacebookXmlNoteTemplateFiller noteTemplateFiller;
		noteTemplateFiller = new FacebookXmlNoteTemplateFiller(context);

		Cursor cursor = null;
		try {
			cursor = PersistenceClient.getDaoFactory().getNoteDao()
					.getTripNotesWithoutWaypointNotes(target.getId());
			if (cursor.moveToFirst()) {
				do {
					Note note = ObjectMapper.mapNote(cursor);
					String noteText = note.getText();
					if ((noteText != null) && !noteText.trim().equals("")) {
						noteTemplateFiller.fillValues(outputStream, note,
								DUMMY_PROGRESS);
					}
				} while (cursor.moveToNext());
			}
		} finally {
			CleanupUtils.cleanupCursor(cursor);
		}
	}

	/**
	 * A route is written only if at least one of these exists: a waypoint with location data, a
	 * media item with location data, or any track. If none exists, the route placeholder is
	 * replaced by nothing.
	 */
	protected boolean existsRouteForTrip(Trip trip) {
		Waypoint firstWaypoint = PersistenceClient.getDaoFactory()
				.getWaypointDao()
				.getFirstWaypointHavingLocationInformation(trip.getId());
		Picture firstMediaItem = PersistenceClient.getDaoFactory().getMediaDao()
				.getFirstMediaItemHavingLocationInformation(trip.getId());
		Track firstTrack = PersistenceClient.getDaoFactory().getTrackDao()
				.getFirstTrack(trip.getId());

		return (firstWaypoint != null) || (firstMediaItem != null)
				|| (firstTrack != null);
	}
	
	/**
	 * Called for every placeholder token, not only the videos placeholder, so implementations must
	 * ignore tokens they do not handle.
	 */
	protected abstract void addTripVideos(Trip target,
			OutputStream outputStream, String token)
					throws ExportException, IOException;

	protected abstract void addTripPhotos(Trip target,
			OutputStream outputStream) throws ExportException;
	
	protected abstract boolean hasVideoCoordinates(int tripId);

	@Override
	public void fillValues(OutputStream outputStream, Trip tripModel,
			ProgressSender sender) throws ExportException {

		try {
			// The superclass call comes first, and the template field is scanned for placeholder
			// positions only after it returns.
			super.fillValues(outputStream, tripModel, sender);
			Map<Integer, String> indexes2holders = getHolderPositions(template,
					getPlaceHolderNames());

			int nextIndex = 0;
			int current = 0;
			// Relies on the map yielding entries in ascending template position. Each pass copies
			// the literal text since the previous placeholder and then the replacement. For
			// "<a>{{__TRIPNAME__}}</a>", it writes "<a>", sets current to 3+16=19 and writes the
			// name, and the tail "</a>" is written after the loop.
			for (Map.Entry<Integer, String> entry : indexes2holders.entrySet()) {
				writeString(outputStream,
						template.substring(current, entry.getKey()));

				current = entry.getKey() + entry.getValue().length();
				nextIndex++;

				writeReplacement(tripModel, outputStream, entry.getValue(),
						sender);
			}
			// Copies any text after the last placeholder; when the template ends exactly on a
			// placeholder there is nothing left to write.
			if (current < template.length()) {
				writeString(outputStream, template.substring(current));
			}
		} catch (IOException e) {
			// Stream failures are rethrown as ExportException so callers deal with one exception
			// type.
			throw new ExportException(e);
		}
	}

	/**
	 * The checks are independent ifs, but the placeholder constants are all distinct, so at most
	 * one of them matches a token. The video hook runs for every token.
	 */
	protected void writeReplacement(Trip tripModel,
			OutputStream outputStream, final String token,
			ProgressSender progress) throws ExportException, IOException {
		if (TRIP_ID.equals(token)) {
			AccountStorage accountStorage = new AccountStorage(context);
			String facebookUserName = accountStorage.getAccount(
					ExportType.FACEBOOK).getUserName();

			MediaExport facebookExport = PersistenceClient.getDaoFactory()
					.getMediaExportDao()
					.getFacebookXmlMediaExport(tripModel.getId(),
							facebookUserName);
			// Prefers the additional information stored from an earlier media export for this trip
			// and the account's user name. Without such a record it falls back to the numeric trip
			// id, for example "42".
			writeString(outputStream, (facebookExport != null) ? facebookExport
					.getAdditionalInformation() : ("" + tripModel.getId()));
		}
		
		if (TRIP_NAME.equals(token)) {
			writeString(outputStream,
					StringEscapeUtils.escapeXml(tripModel.getName()));
		}
		
		if (START_DATE.equals(token)) {
			writeString(outputStream, DateFormatUtils.formatFacebookExportDateTime(context, tripModel.getStartDate()));
		}
		
		// With an end date, the whole end-date element is emitted around the formatted date.
		// Without one, an empty string is written, so the element is left out entirely rather than
		// written empty.
		if (END_DATE.equals(token)) {
			if(tripModel.getEndDate() != null)
			{
				String exportableEndDate = DateFormatUtils.formatFacebookExportDateTime(context, tripModel.getEndDate());
				writeString(outputStream, END_DATE_START_TAG + exportableEndDate + END_DATE_END_TAG);
			}
			else
			{
				writeString(outputStream, "");
			}
		}
		
		if (PHOTOS_HOLDER.equals(token)) {
			addTripPhotos(tripModel, outputStream);
		}
		
		// called for every token; implementations pick the ones they handle
		addTripVideos(tripModel, outputStream, token);
		
		if (ROUTE_HOLDER.equals(token)) {
			if (existsRouteForTrip(tripModel)) {
				FacebookXmlRouteTemplateFiller routeFiller = new FacebookXmlRouteTemplateFiller(
						context);
				routeFiller.fillValues(outputStream, tripModel, DUMMY_PROGRESS);
			}
		}
		
		if (WAYPOINTS_HOLDER.equals(token)) {
			// a lone track or a located video adds one extra waypoint for its first point
			if(isFirstTrackTheOnlyTrack(tripModel.getId()))
			{
				// Reached only when the trip has exactly one track and no located media or
				// waypoint. The track is renamed and written after the regular waypoints, so its
				// start shows up as a waypoint.
				TrackDao tdao = PersistenceClient.getDaoFactory().getTrackDao();
				Track track = tdao.getFirstTrack(tripModel.getId());
				track.setName(FIRST_TRACK_POINT);
				addWaypoints(tripModel, outputStream);
				exportXmlWaypointTemplateFiller.fillValues(outputStream, track, DUMMY_PROGRESS);
			}
			else if(hasVideoCoordinates(tripModel.getId()))
			{
				// The first located media item is renamed in the same way and appended after the
				// regular waypoints as their extra first point.
				MediaDao mdao = PersistenceClient.getDaoFactory().getMediaDao();
				Picture picture = mdao.getFirstMediaItemHavingLocationInformation(tripModel.getId());
				picture.setName(FIRST_TRACK_POINT);
				addWaypoints(tripModel, outputStream);
				exportXmlWaypointTemplateFiller.fillValues(outputStream, picture, DUMMY_PROGRESS);
			}
			else 
			{
				addWaypoints(tripModel, outputStream);
			}
		}
		
		if (NOTES_HOLDER.equals(token)) {
			addTripNotes(tripModel, outputStream);
		}
	}

	/**
	 * Renders every waypoint of the trip in cursor order through the shared waypoint filler,
	 * writing straight to the document stream. An empty cursor writes nothing, and the cursor is
	 * always released.
	 */
	protected void addWaypoints(Trip trip, OutputStream outputStream)
			throws ExportException {
		Cursor cursor = null;
		try {
			cursor = PersistenceClient.getDaoFactory().getWaypointDao()
					.getWaypoints(trip.getId());
			if (cursor.moveToFirst()) {
				do {
					Waypoint waypoint = ObjectMapper.mapWaypoint(cursor);
					exportXmlWaypointTemplateFiller.fillValues(outputStream,
							waypoint, DUMMY_PROGRESS);
				} while (cursor.moveToNext());
			}
		} finally {
			CleanupUtils.cleanupCursor(cursor);
		}
	}

	@Override
	public Map<String, String> getValues(Trip document) throws ExportException {
		return null;
	}

	@Override
	protected String[] getPlaceHolderNames() {
		return new String[] { TRIP_NAME, TRIP_ID, START_DATE, END_DATE,
				PHOTOS_HOLDER, VIDEOS_HOLDER, ROUTE_HOLDER, WAYPOINTS_HOLDER,
				NOTES_HOLDER };
	}

	@Override
	protected String getTemplateName() {
		return "facebook/FacebookXmlDocumentTemplate.xml";
	}
	
	/**
	 * Returns true only when the track count is exactly 1 and there is neither a located media
	 * item nor a located waypoint. For example, one track plus one located photo gives false, and
	 * two tracks give false.
	 */
	private boolean isFirstTrackTheOnlyTrack(int tripId)
	{
		boolean result;
		WaypointDao wdao = PersistenceClient.getDaoFactory().getWaypointDao();
		MediaDao mdao = PersistenceClient.getDaoFactory().getMediaDao();
		TrackDao tdao = PersistenceClient.getDaoFactory().getTrackDao();
		
		int onlyTracksCount = tdao.getTrackCount(tripId);
		result = (onlyTracksCount == 1) &&
				(mdao.getFirstMediaItemHavingLocationInformation(tripId) == null) &&
				(wdao.getFirstWaypointHavingLocationInformation(tripId) == null);
		return result; 
	}

}
