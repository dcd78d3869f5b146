/*
 * Streams a GPX document for one trip by copying the document template to the output piece by
 * piece, with each of its two placeholders replaced by generated XML rather than by a string
 * value. The waypoint placeholder receives the located waypoints and photos through the waypoint
 * filler, or the trip's single track point when nothing else is located. The track placeholder
 * receives all route points, split into named track segments, through the trackpoint filler. DAOs
 * are fetched from PersistenceClient on each call, and every cursor opened here is released in a
 * finally block.
 */
package com.fenlatro.mobile.tripjournal.emailexport.gpx;

import android.content.Context;
import android.database.Cursor;

import com.fenlatro.mobile.tripjournal.common.CleanupUtils;
import com.fenlatro.mobile.tripjournal.emailexport.kmzexport.kmz.ExportException;
import com.fenlatro.mobile.tripjournal.exporter.TemplateFiller;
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
import java.text.MessageFormat;
import java.util.Map;

public class GpxDocumentTemplateFiller extends TemplateFiller<Trip> {


	private static final String TRACKPOINTS_HOLDER = "{{__TRACKPOINTS__}}";
	private static final String WAYPOINTS_HOLDER = "{{__WAYPOINTS__}}";
	/**
	 * MessageFormat pattern that opens one GPX track holding a single segment, with {0} filled
	 * from one of the two name formats below; every write of it must later be matched by
	 * SEGMENT_END_TAG.
	 */
	private static final String SEGMENT_START_TAG = "<trk>\n<name>{0}</name>\n<trkseg>";
	private static final String SEGMENT_END_TAG = "</trkseg>\n</trk>";

	/**
	 * 'on' runs continue with the same segment id as the previous point, and 'off' runs join
	 * points whose segment id changed; each kind keeps its own counter, starting at 1.
	 */
	private static final String ONLINE_SEGMENT_NAME_FORMAT = "Route on {0}";
	private static final String OFFLINE_SEGMENT_NAME_FORMAT = "Route off {0}";
	
	private static final String FIRST_TRACK_POINT = "First Track Point";

	/**Constructors */

	public GpxDocumentTemplateFiller(Context context) {
		super(context);
	}


	@Override
	protected String getTemplateName() {
		return "gpx/DocumentTemplate.xml";
	}

	@Override
	protected String[] getPlaceHolderNames() {
		return new String[]{WAYPOINTS_HOLDER, TRACKPOINTS_HOLDER};
	}

	@Override
	public Map<String, String> getValues(Trip targetObject) throws ExportException {
		return null;
	}

	/**
	 * Copies the literal text before each holder, writes that holder's generated XML, then moves
	 * start past the marker (position plus marker length). This assumes the map yields holders in
	 * increasing position order. Example: 'A{{__WAYPOINTS__}}B{{__TRACKPOINTS__}}C' is written as
	 * A, the waypoints, B, the tracks, then C. IOExceptions are wrapped in ExportException.
	 */
	@Override
	public void fillValues(OutputStream outStream, Trip targetObject, ProgressSender progressSender) throws ExportException {
		try{
			super.fillValues(outStream, targetObject, progressSender);
			
			Map<Integer, String> indexes2holders = getHolderPositions(template, getPlaceHolderNames());
			
			int start = 0;
			int index = 0;
			for (Map.Entry<Integer, String> entry : indexes2holders.entrySet()) {
				writeString(outStream, template.substring(start, entry.getKey()));
				
				start = entry.getKey() + entry.getValue().length();
				
				writeReplacement(targetObject, outStream, entry.getValue());
				
				index++;
			}
			// Writes any text after the last holder; if no holder was found, start is still 0 and
			// the whole template is written.
			if(start < template.length()){
				writeString(outStream, template.substring(start));
			}
		} catch (IOException e) {
			throw new ExportException(e);
		}
	}

	private void writeReplacement(Trip trip, OutputStream outStream, String replacement) throws ExportException, IOException {
		if(replacement.equals(WAYPOINTS_HOLDER)){
			// With exactly one track point and no located waypoint or media item, that point is
			// written as a waypoint named FIRST_TRACK_POINT; the rename only changes the in-memory
			// Track object.
			if (isFirstTrackTheOnlyTrack(trip.getId())){
				TrackDao tdao = PersistenceClient.getDaoFactory().getTrackDao();
				Track firstTrack = tdao.getFirstTrack(trip.getId());
				firstTrack.setName(FIRST_TRACK_POINT);
				GpxWaypointTemplateFiller wFiller = new GpxWaypointTemplateFiller(context);
				wFiller.fillValues(outStream, firstTrack, DUMMY_PROGRESS);
			} else {
				//export if there are any waypoints or media items having a location
				MediaDao mdao = PersistenceClient.getDaoFactory().getMediaDao();
				WaypointDao wdao = PersistenceClient.getDaoFactory().getWaypointDao();
				
				// Waypoints and photos are written only if at least one of either has a location,
				// and waypoints always come before photos; rows without a location are still
				// skipped inside addWaypoints and addPhotos.
				if(wdao.getFirstWaypointHavingLocationInformation(trip.getId()) != null || mdao.getFirstMediaItemHavingLocationInformation(trip.getId()) != null ){
					Cursor waypoints = wdao.getWaypoints(trip.getId());
					addWaypoints(outStream, waypoints);

					Cursor tripPhotos = mdao.getTripMediaItems(trip.getId());
					addPhotos(outStream, tripPhotos);
				}
			}
		}

		if(replacement.equals(TRACKPOINTS_HOLDER)){
			TrackDao tdao = PersistenceClient.getDaoFactory().getTrackDao();
			Cursor tracks = tdao.getCompleteRouteTrack(trip.getId());
			addTracks(outStream, tracks);
		}
	}

	
	/**
	 * Holds back the first located point, then compares each later point with its predecessor. The
	 * same segment id continues or opens a 'Route on N' segment, and a different id continues or
	 * opens a 'Route off N' segment. Switching kind closes the open segment and starts the new one
	 * with the previous point again. Example with ids 1,1,2,2: point 2 opens 'Route on 1' with
	 * points 1 and 2; point 3 opens 'Route off 1' with 2 and 3; point 4 opens 'Route on 2' with 3
	 * and 4.
	 */
	private void addTracks(OutputStream outStream, Cursor tracks) throws IOException, ExportException {
		GpxTrackpointTemplateFiller trackFiller = new GpxTrackpointTemplateFiller(context);
		try{
			Track prevtrack = null;
			if (tracks.moveToFirst()){
				boolean onSegmentOpen = false;
				boolean offSegmentOpen = false;
				int offlineindex = 0;
				int onlineindex = 0;
				Track track = null;
				while(!tracks.isAfterLast()){
					track = ObjectMapper.mapTrack(tracks);
					
					// Unlocated points never become prevtrack, so each comparison is made against
					// the last located point.
					if ( track.getLocation() == null ) { //skip points without a location
						tracks.moveToNext();
						continue;
					}
					
					// No segment opens until the second located point, so a route with a single
					// located point writes no trk element at all.
					if ( prevtrack == null ) {
						prevtrack = track;
						tracks.moveToNext();
						continue;
					}
					
					if (track.getSegmentId() != prevtrack.getSegmentId()){
						//close online segment
						if (!offSegmentOpen){
							if (onSegmentOpen){
								writeString(outStream, SEGMENT_END_TAG);
							}
							
							writeString(outStream, MessageFormat.format(SEGMENT_START_TAG, new Object[]{MessageFormat.format(OFFLINE_SEGMENT_NAME_FORMAT, ++offlineindex)}));
							if(prevtrack != null){ //add last track point so routes are not cut
								trackFiller.fillValues(outStream, prevtrack, DUMMY_PROGRESS);
							}
							trackFiller.fillValues(outStream, track, DUMMY_PROGRESS);
							offSegmentOpen = true;
							onSegmentOpen = false;
							
						} else {
							trackFiller.fillValues(outStream, track, DUMMY_PROGRESS);
						}
						
					} else {
						if (!onSegmentOpen){
							if (offSegmentOpen){
								writeString(outStream, SEGMENT_END_TAG);
							}
							writeString(outStream, MessageFormat.format(SEGMENT_START_TAG, new Object[]{MessageFormat.format(ONLINE_SEGMENT_NAME_FORMAT, ++onlineindex)}));
							if(prevtrack != null){ //add last track point so routes are not cut
								trackFiller.fillValues(outStream, prevtrack, DUMMY_PROGRESS);
							}
							trackFiller.fillValues(outStream, track, DUMMY_PROGRESS);
							offSegmentOpen = false;
							onSegmentOpen = true;
						} else {
							trackFiller.fillValues(outStream, track, DUMMY_PROGRESS);
						}
					}
					prevtrack = track;
					tracks.moveToNext();
				}
				// Closes whichever segment is still open; with fewer than two located points
				// nothing is open and nothing is written.
				if(offSegmentOpen || onSegmentOpen){
					writeString(outStream, SEGMENT_END_TAG);
				}
			}
		} finally {
			CleanupUtils.cleanupCursor(tracks);
		}
	}


	/**
	 * Writes one waypoint element per located photo, but the newline is written for every row,
	 * located or not.
	 */
	private void addPhotos(OutputStream outStream, Cursor tripPhotos) throws ExportException, IOException {
		GpxWaypointTemplateFiller pFiller = new GpxWaypointTemplateFiller(context);
		try{
			if (tripPhotos.moveToFirst()){
				while(!tripPhotos.isAfterLast()){
					Picture picture = ObjectMapper.mapPicture(tripPhotos, false);
					if ( picture.getLocation() != null ) { //Do not put photos without a location
						pFiller.fillValues(outStream, picture, DUMMY_PROGRESS);
					}
					writeString(outStream, "\n");
					tripPhotos.moveToNext();
				}
			}
		}finally{
			CleanupUtils.cleanupCursor(tripPhotos);
		}
	}


	/**
	 * Same loop as addPhotos, run over waypoint rows: a row without a location adds only a
	 * newline.
	 */
	private void addWaypoints(OutputStream outStream, Cursor waypoints) throws ExportException, IOException {
		GpxWaypointTemplateFiller wFiller = new GpxWaypointTemplateFiller(context);
		try{
			if (waypoints.moveToFirst()){
				 while(!waypoints.isAfterLast()){
					 Waypoint waypoint = ObjectMapper.mapWaypoint(waypoints);
					 if ( waypoint.getLocation() != null ) {
						 wFiller.fillValues(outStream, waypoint, DUMMY_PROGRESS);
					 }
					 writeString(outStream, "\n");
					 waypoints.moveToNext();
				 }
			}
		}finally{
			CleanupUtils.cleanupCursor(waypoints);
		}		
	}


	/**
	 * True only when the track count is exactly 1 and there is neither a located media item nor a
	 * located waypoint; a count of zero or of two or more gives false.
	 */
	private boolean isFirstTrackTheOnlyTrack(int tripId){
		WaypointDao wdao = PersistenceClient.getDaoFactory().getWaypointDao();
		MediaDao mdao = PersistenceClient.getDaoFactory().getMediaDao();
		TrackDao tdao = PersistenceClient.getDaoFactory().getTrackDao();
		
		int onlyTracksCount = tdao.getTrackCount(tripId);
		if(onlyTracksCount == 1 
				&& mdao.getFirstMediaItemHavingLocationInformation(tripId) == null
				&& wdao.getFirstWaypointHavingLocationInformation(tripId) == null ){
			return true;
		}else{
			return false;
		}
	}




}
