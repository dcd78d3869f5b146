/*
 * Streams a trip's route XML straight to the output stream instead of building a value map.
 * fillValues first loads the trip statistics and works out the elapsed time. It then copies the
 * template text between placeholders and writes each replacement in place. The coordinates
 * placeholder is filled from a cursor over the route's tracks, grouped into segment blocks. The
 * tripStatistics and elapsed fields are set at the start of fillValues and read by
 * writeReplacement and getSpeed, so those methods depend on fillValues having run first.
 */
package com.fenlatro.mobile.tripjournal.facebook.exportxml;

import android.content.Context;
import android.database.Cursor;

import com.fenlatro.mobile.tripjournal.common.CleanupUtils;
import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.common.MeasurementsUtil;
import com.fenlatro.mobile.tripjournal.emailexport.kmzexport.kmz.ExportException;
import com.fenlatro.mobile.tripjournal.exporter.TemplateFiller;
import com.fenlatro.mobile.tripjournal.model.LocationData;
import com.fenlatro.mobile.tripjournal.model.Track;
import com.fenlatro.mobile.tripjournal.model.Trip;
import com.fenlatro.mobile.tripjournal.model.TripStatistics;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.persistence.sql.ObjectMapper;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Map;

public class FacebookXmlRouteTemplateFiller extends TemplateFiller<Trip> {

	private static final String TAG = "FacebookXmlRouteTemplateFiller";
	private static final String DISTANCE_COVERED_HOLDER = "{{__DISTANCE_COVERED__}}";
	private static final String AVERAGE_SPEED_HOLDER = "{{__AVERAGE_SPEED__}}";
	private static final String MIN_ALTITUDE_HOLDER = "{{__MIN_ALTITUDE__}}";
	private static final String MAX_ALTITUDE_HOLDER = "{{__MAX_ALTITUDE__}}";
	private static final String ELAPSED_TIME_HOLDER = "{{__ELAPSED_TIME__}}";
	private static final String COORDINATES_HOLDER = "{{__COORDINATES__}}";
	
	private static final String DISTANCE_COVERED_START_TAG = "<distance-covered>";
	private static final String DISTANCE_COVERED_END_TAG = "</distance-covered>";
	private static final String AVERAGE_SPEED_START_TAG = "<average-speed>";
	private static final String AVERAGE_SPEED_END_TAG = "</average-speed>";
	private static final String MIN_ALTITUDE_START_TAG = "<min-altitude>";
	private static final String MIN_ALTITUDE_END_TAG = "</min-altitude>";
	private static final String MAX_ALTITUDE_START_TAG = "<max-altitude>";
	private static final String MAX_ALTITUDE_END_TAG = "</max-altitude>";
	private static final String ELAPSED_TIME_START_TAG = "<elapsed-time>";
	private static final String ELAPSED_TIME_END_TAG = "</elapsed-time>";
	private static final String SEGMENT_START_TAG = "<segment>";
	private static final String SEGMENT_END_TAG = "</segment>";
	private static final String SEPARATOR = ",";

	/**
	 * Loaded per trip at the start of fillValues; every statistics placeholder reads from it.
	 */
	private TripStatistics tripStatistics;
	/**
	 * Time in milliseconds from the trip start to its end date, or to the moment of export if the
	 * trip has no end date.
	 */
	Long elapsed = 0L;
	
	public FacebookXmlRouteTemplateFiller(Context context) {
		super(context);

	}

	@Override
	protected String[] getPlaceHolderNames() {
		return new String[] { DISTANCE_COVERED_HOLDER, AVERAGE_SPEED_HOLDER, MIN_ALTITUDE_HOLDER, MAX_ALTITUDE_HOLDER, ELAPSED_TIME_HOLDER, COORDINATES_HOLDER };
	}

	@Override
	protected String getTemplateName() {
		return "facebook/FacebookXmlRouteTemplate.xml";
	}
	
	/**
	 * Not used; values are written directly in {@link #fillValues}.
	 */
	@Override
	public Map<String, String> getValues(Trip data) throws ExportException {
		return null;
	}
	
	/**
	 * Speed is 1000 × distance / time, using the auto-route figures. For example, distance 3000
	 * and time 600000 give 5. A null or zero distance, or a null, zero or negative time, leaves
	 * "N/A", which is written as an empty string rather than an element.
	 */
	private String getSpeed(Trip trip) {		
		Double distance = tripStatistics.getAutoRouteDistance();
		Long time = tripStatistics.getAutoRouteTime();
		String speed = "N/A";
		if (!(time == null || Long.valueOf(time) == 0 || distance == null || Double.valueOf(distance) == 0 || time <= 0)){
			speed = MeasurementsUtil.formatFacebookXmlDecimal(1000d*distance/time);
			LoggingUtil.d(TAG, "speed: " + speed);
		}
		return speed.equals("N/A") ? "" : (AVERAGE_SPEED_START_TAG + speed + AVERAGE_SPEED_END_TAG);
	}
	
	@Override
	public void fillValues(OutputStream os, Trip data,
			ProgressSender listener) throws ExportException {
		
		tripStatistics = PersistenceClient.getDaoFactory().getStatisticsDao().getTripStatistics(data.getId());
		Date lastModificationDate = data.getEndDate();
		if (lastModificationDate == null) {
			lastModificationDate = new Date();
		}
		// An unfinished trip has no end date, so the current time stands in and the elapsed time
		// keeps growing until the trip ends.
		elapsed = lastModificationDate.getTime() - data.getStartDate().getTime();  
		
		try {
			loadTemplate();

			// Maps each placeholder's character offset in the template to the placeholder text.
			Map<Integer, String> holders = getHolderPositions(template, getPlaceHolderNames());
			int i = 0;
			int lastPos = 0;
			// The copy assumes entries arrive in ascending offset order. Each pass writes the
			// template text from lastPos up to the placeholder, then moves lastPos past the
			// placeholder before writing its replacement.
			for (Map.Entry<Integer, String> pair : holders.entrySet()) {
				String replacement = pair.getValue();
				writeString(os, template.substring(lastPos, pair.getKey()));
				lastPos = pair.getKey() + pair.getValue().length();
				writeReplacement(data, os, replacement, listener);
				i++;
			}
			// Writes whatever template text follows the last placeholder.
			if (lastPos < template.length()) {
				writeString(os, template.substring(lastPos));
			}
		} catch (IOException e) {
			throw new ExportException(e);
		}
		
		
	}

	private void writeReplacement(Trip data, OutputStream os, String replacement,
			ProgressSender sender) throws ExportException, IOException {
		if (DISTANCE_COVERED_HOLDER.equals(replacement)) {
			String distanceCovered = "";
			// A null or negative distance writes nothing, so the element is left out.
			if (tripStatistics.getDistance() !=  null && tripStatistics.getDistance() >= 0){
				distanceCovered = MeasurementsUtil.formatFacebookXmlDecimal(tripStatistics.getDistance());
				writeString(os, DISTANCE_COVERED_START_TAG + distanceCovered + DISTANCE_COVERED_END_TAG);
			} else {
				writeString(os, "");
			}
		}
		if (AVERAGE_SPEED_HOLDER.equals(replacement)) {
			String speed = getSpeed(data);
			writeString(os, speed);
		}
		if (MIN_ALTITUDE_HOLDER.equals(replacement)) {
			// Each altitude goes through floatValue into a Double before formatting. A null
			// altitude writes nothing.
			writeString(os, tripStatistics.getMinAltitude() != null ? (MIN_ALTITUDE_START_TAG + MeasurementsUtil.formatFacebookXmlDecimal(Double.valueOf(tripStatistics.getMinAltitude().floatValue())) + MIN_ALTITUDE_END_TAG) : "");
		}
		if (MAX_ALTITUDE_HOLDER.equals(replacement)) {
			writeString(os, tripStatistics.getMaxAltitude() != null ? (MAX_ALTITUDE_START_TAG + MeasurementsUtil.formatFacebookXmlDecimal(Double.valueOf(tripStatistics.getMaxAltitude().floatValue())) + MAX_ALTITUDE_END_TAG) : "");
		}
		if (ELAPSED_TIME_HOLDER.equals(replacement)){
			// Unlike the other statistics, the elapsed time is always written.
			writeString(os, ELAPSED_TIME_START_TAG + elapsed.toString() + ELAPSED_TIME_END_TAG);
		}
		if (COORDINATES_HOLDER.equals(replacement)){
			extractCoordinates(data, os);
		}
		

	}

	private void extractCoordinates(Trip data, OutputStream os) throws ExportException, IOException{
		// The cursor is closed in the finally block even when writing fails.
		Cursor tracks = PersistenceClient.getDaoFactory().getTrackDao().getCompleteRouteTrack(data.getId());
		Track t1 = null;
		Track t2 = null;
		boolean notYetwritten = true;
		try {
			writeString(os, SEGMENT_START_TAG);
			// The first row is written without checking its location. createSegmentItem returns ""
			// when the location is missing, so the first block can start with no item.
			if (tracks.moveToFirst())
			{			
		    	t1 = ObjectMapper.mapTrack(tracks);
		    	writeString(os, createSegmentItem(t1));
			}
			tracks.moveToNext();
			while (!tracks.isAfterLast()){
				t2 = ObjectMapper.mapTrack(tracks);
				// Rows without a location are skipped without updating t1, so the next located row
				// is compared with the last located one.
				if (t2.getLocation() == null) {
					tracks.moveToNext();
					continue;
				}
				// Rows with the same segment id stay in one block; a change closes the block and
				// opens a new one. For example, segment ids 1, 1, 2 give <segment>a
				// b</segment><segment>c</segment>, with one item line per row.
				if (t1.getSegmentId() == t2.getSegmentId()){
					writeString(os, createSegmentItem(t2));
					notYetwritten = false;
				} else {
					notYetwritten = true;
					writeString(os, SEGMENT_END_TAG);//end previous segment
				}
				if (notYetwritten) {
					writeString(os, SEGMENT_START_TAG);//start new segment
					writeString(os, createSegmentItem(t2));//write 1st item of new segment
				}
				t1 = t2;
				tracks.moveToNext();
			}
			// Exactly one block is open here, whether or not the last rows had a location.
			writeString(os, SEGMENT_END_TAG);
		} finally {
			CleanupUtils.cleanupCursor(tracks);
		}

	}

	/**
	 * Returns one line in the form "lon,lat,alt,time" plus a newline, or "" for a null track or a
	 * missing location.
	 */
	private String createSegmentItem(Track t) {
		String result = "";
		if (t == null)
			return result;
		
		LocationData loc = t.getLocation();
		if (loc == null)
			return result;
			
		String lon = MeasurementsUtil.formatFacebookXmlCoordinate(loc.getLongitude());
		String lat = MeasurementsUtil.formatFacebookXmlCoordinate(loc.getLatitude());
		String alt = MeasurementsUtil.getLocationAltitude(loc);
		// The time is the track's creation time in milliseconds.
		long time = t.getCreated().getTime();
		return lon + SEPARATOR + lat + SEPARATOR + alt + SEPARATOR + time + "\n";
	}

}
