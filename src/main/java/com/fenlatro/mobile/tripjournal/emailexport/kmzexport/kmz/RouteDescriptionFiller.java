/*
 * Builds the placeholder values for a trip's route description: name, item total, start, end and
 * export dates, altitude, distance and speed from the stored trip statistics, and the elapsed time
 * split into days, hours, minutes and seconds. It also builds the image bar. It reads the trip's
 * waypoints and media items from persistence, sorts them by creation time, and turns each into a
 * TrackDescriptor using a factory chosen by its class. Each descriptor is rendered through
 * RouteImageBarFiller into one buffer, which is decoded and cached on the instance. The factories
 * and the cached bar live as long as the filler.
 */
package com.fenlatro.mobile.tripjournal.emailexport.kmzexport.kmz;

import android.content.Context;
import android.database.Cursor;

import com.fenlatro.mobile.tripjournal.common.EncodingUtils;
import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.common.MeasurementsUtil;
import com.fenlatro.mobile.tripjournal.common.TextInputValidator;
import com.fenlatro.mobile.tripjournal.exporter.TemplateFiller;
import com.fenlatro.mobile.tripjournal.model.Picture;
import com.fenlatro.mobile.tripjournal.model.Track;
import com.fenlatro.mobile.tripjournal.model.Trip;
import com.fenlatro.mobile.tripjournal.model.TripStatistics;
import com.fenlatro.mobile.tripjournal.model.Waypoint;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.persistence.sql.ObjectMapper;
import com.fenlatro.mobile.tripjournallite.R;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RouteDescriptionFiller extends TemplateFiller<Trip> {

	private static final String TAG = RouteDescriptionFiller.class
			.getSimpleName();

	/* The place holders */
	private static final String NR_HOLDER = "{{__NR__}}";
	private static final String PIC_STYLE_HOLDER = "{{__PICTYPE__}}";
	private static final String NAME_HOLDER = "{{__NAME__}}";
	private static final String TOTAL_HOLDER = "{{__TOTAL__}}";
	private static final String STARTED_HOLDER = "{{__STARTED__}}";
	private static final String ENDED_HOLDER = "{{__ENDED__}}";
	private static final String EXPORTED_HOLDER = "{{__EXPORTED__}}";
	private static final String MAXALTUNIT_HOLDER = "{{__MAXALTUNIT__}}";
	private static final String MAXALTITUDE_HOLDER = "{{__MAXALTITUDE__}}";
	private static final String MINALTUNIT_HOLDER = "{{__MINALTUNIT__}}";
	private static final String MINALTITUDE_HOLDER = "{{__MINALTITUDE__}}";
	private static final String DISTANCE_HOLDER = "{{__DISTANCE__}}";
	private static final String DISTANCEUNIT_HOLDER = "{{__DISTANCEUNIT__}}";
	private static final String SPEED_HOLDER = "{{__SPEED__}}";
	private static final String SPEEDUNIT_HOLDER = "{{__SPEEDUNIT__}}";
	private static final String BARIMAGES_HOLDER = "{{__BARIMAGES__}}";
	private static final String DAYS_HOLDER = "{{__DAYS__}}";
	private static final String HOURS_HOLDER = "{{__HOURS__}}";
	private static final String MINUTES_HOLDER = "{{__MINUTES__}}";
	private static final String SECONDS_HOLDER = "{{__SECONDS__}}";

	private SimpleDateFormat LONG_DATE_FORMAT;
	/**
	 * Keyed by exact runtime class because the lookup uses getClass(). Only items whose class is
	 * exactly Waypoint or Picture find a factory.
	 */
	private Map<Class, TrackDescriptorFactory> descriptorFactoriesMap;
	/**
	 * Stays null until the image bar is built. After that, every later getValues call on this
	 * instance reuses it, whatever trip is passed.
	 */
	private String imageBarHolderValue;

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            - The application context.
	 */
	public RouteDescriptionFiller(Context context) {
		super(context);

		this.LONG_DATE_FORMAT = new SimpleDateFormat(
				context.getString(R.string.KMZ_date_long_format));
		this.descriptorFactoriesMap = new HashMap<Class, RouteDescriptionFiller.TrackDescriptorFactory>();
		this.descriptorFactoriesMap.put(Waypoint.class, new WaypointDescriptorFactory());
		this.descriptorFactoriesMap.put(Picture.class, new PictureDescriptorFactory());
	}

	@Override
	protected String[] getPlaceHolderNames() {
		return new String[] { DAYS_HOLDER, HOURS_HOLDER, MINUTES_HOLDER,
				SECONDS_HOLDER, SPEEDUNIT_HOLDER, SPEED_HOLDER,
				DISTANCE_HOLDER, DISTANCEUNIT_HOLDER, MAXALTITUDE_HOLDER,
				MAXALTUNIT_HOLDER, MINALTITUDE_HOLDER, MINALTUNIT_HOLDER,
				EXPORTED_HOLDER, ENDED_HOLDER, STARTED_HOLDER, NAME_HOLDER,
				TOTAL_HOLDER, NR_HOLDER, PIC_STYLE_HOLDER, BARIMAGES_HOLDER };
	}

	@Override
	protected String getTemplateName() {
		return "kml/RouteDescriptionTemplate.xml";
	}

	@Override
	public Map<String, String> getValues(Trip sessionModel)
			throws ExportException {

		TripStatistics stats = PersistenceClient.getDaoFactory()
				.getStatisticsDao().getTripStatistics(sessionModel.getId());

		Map<String, String> result = new HashMap<String, String>();

		/*
		 * Every exported object is index = 1 and the default
		 * picture type is PORTRAIT
		 */
		result.put(NR_HOLDER, "1");
		// The value is the string form of the PORTRAIT constant, produced by string concatenation.
		result.put(PIC_STYLE_HOLDER, "" + TrackDescriptor.PictureType.PORTRAIT);

		/* Set the route name */
		result.put(NAME_HOLDER,
				TextInputValidator.replaceEntityNameSpecialChars(sessionModel
						.getName()));

		/* Fill in the total number of trip items */
		Cursor media = PersistenceClient.getDaoFactory().getMediaDao()
				.getTripMediaItems(sessionModel.getId());
		int mediaNr;
		try {
			// The cursor is used only for its row count and is closed in the finally block even if
			// counting fails.
			mediaNr = media.getCount();
		} finally {
			if (media != null) {
				media.close();
			}
		}
		// Waypoints plus media items, so 3 waypoints and 5 media items give "8".
		result.put(TOTAL_HOLDER, ""
				+ (sessionModel.getNumberOfWaypoints() + mediaNr));

		/* Set the route started and ended date */
		result.put(STARTED_HOLDER,
				this.LONG_DATE_FORMAT.format(sessionModel.getStartDate()));
		if (sessionModel.getEndDate() != null) {
			result.put(ENDED_HOLDER,
					this.LONG_DATE_FORMAT.format(sessionModel.getEndDate()));
		} else {
			// An open trip has no end date, so a fixed text replaces the formatted date.
			result.put(ENDED_HOLDER, "on going");
		}

		/* Set the route exported date */
		result.put(EXPORTED_HOLDER,
				this.LONG_DATE_FORMAT.format(new Date()));

		Double distance = stats.getDistance();
		Float maxAltitude = stats.getMaxAltitude();
		// Each statistic fills its value and unit placeholders only when present. Otherwise both
		// keys stay absent from the map.
		if (maxAltitude != null) {
			String[] altitudeString = MeasurementsUtil.getAltitudeString(maxAltitude,
					this.context);
			result.put(MAXALTITUDE_HOLDER, altitudeString[0]);
			result.put(MAXALTUNIT_HOLDER, altitudeString[1]);
		}
		Float minAltitude = stats.getMinAltitude();
		if (minAltitude != null) {
			String[] altitudeString = MeasurementsUtil.getAltitudeString(minAltitude,
					this.context);
			result.put(MINALTITUDE_HOLDER, altitudeString[0]);
			result.put(MINALTUNIT_HOLDER, altitudeString[1]);
		}
		if (distance != null) {
			String[] distanceString = MeasurementsUtil.getDistanceString(distance,
					this.context);
			result.put(DISTANCE_HOLDER, distanceString[0]);
			result.put(DISTANCEUNIT_HOLDER, distanceString[1]);
		}

		Date endDate = (sessionModel.getEndDate() == null ? new Date()
				: sessionModel.getEndDate());
		Double autoRouteDistance = stats.getAutoRouteDistance();
		Long elapsedTime = stats.getAutoRouteTime();
		if (elapsedTime != null) {
			String[] speedString;
			// The guard on elapsedTime prevents division by zero. For example, distance 1000 over
			// time 600 gives 3600*1000/600 = 6000.0. A missing distance or a zero time passes null
			// to the formatter instead.
			if (autoRouteDistance != null && elapsedTime > 0) {
				speedString =
						MeasurementsUtil.getSpeedString((float) (3600.0 * autoRouteDistance / elapsedTime),
						this.context);
			} else {
				speedString = MeasurementsUtil.getSpeedString(null, this.context);
			}
			result.put(SPEED_HOLDER, speedString[0]);
			result.put(SPEEDUNIT_HOLDER, speedString[1]);
		}

		// For a trip that is still open, "now" stands in for the end. A start at 10:00 and an end
		// at 12:30 give 9,000,000 ms.
		long totalElapsedTime = (sessionModel.getEndDate() != null ? sessionModel
				.getEndDate().getTime() : new Date().getTime())
				- sessionModel.getStartDate().getTime();
		// The returned array holds days, hours, minutes and seconds at indices 0 to 3.
		long[] elapsedTimes = MeasurementsUtil.getTimeInterval(totalElapsedTime,
				this.context);
		result.put(DAYS_HOLDER, "" + elapsedTimes[0]);
		result.put(HOURS_HOLDER, "" + elapsedTimes[1]);
		result.put(MINUTES_HOLDER, "" + elapsedTimes[2]);
		result.put(SECONDS_HOLDER, "" + elapsedTimes[3]);

		// The bar is built only once per instance, because it needs two queries plus a media
		// lookup for each waypoint.
		if (this.imageBarHolderValue == null) {
			// At this point the image bar holder value was not yet computed
			List<Track> points = new ArrayList<Track>();
			Cursor waypoints = null;
			Cursor tripPics = null;

			try {
				waypoints = PersistenceClient.getDaoFactory().getWaypointDao()
						.getWaypoints(sessionModel.getId());
				tripPics = PersistenceClient.getDaoFactory().getMediaDao()
						.getTripMediaItems(sessionModel.getId());

				// Read all waypoints and pictures
				while (waypoints.moveToNext()) {
					Waypoint w = ObjectMapper.mapWaypoint(waypoints);
					points.add(w);
				}

				while (tripPics.moveToNext()) {
					Picture p = ObjectMapper.mapPicture(tripPics, false);
					points.add(p);
				}

				// Sort the trackpoints
				Collections.sort(points, new Comparator<Track>() {

					public int compare(Track object1, Track object2) {
						return object1.getCreated()
								.compareTo(object2.getCreated());
					}
				});

				// Generate the image bar
				RouteImageBarFiller ribf = new RouteImageBarFiller(this.context);
				TrackDescriptor td;
				TrackDescriptorFactory factory;
				// Post-increment gives the first item index 1, which matches the NR value of "1"
				// set above.
				int total = 1;
				ByteArrayOutputStream baos = new ByteArrayOutputStream(8 * 1024);

				for (Track t : points) {
					factory = this.descriptorFactoriesMap.get(t.getClass());
					// Each factory also advances its own counters, so the order of calls sets each
					// secondaryIndex.
					td = factory.buildTrackDescriptor(t, total++);
					ribf.fillValues(baos, td, DUMMY_PROGRESS);
				}

				this.imageBarHolderValue = EncodingUtils.decode(baos
						.toByteArray());

			} catch (Exception e) {
				// Any failure is logged and swallowed. If it happens before the assignment, the
				// field stays null, the bar placeholder gets null, and the next call tries again.
				LoggingUtil.e(TAG, "An error has occured", e);
			} finally {
				// Both cursors are null-checked because the second query may not have run when an
				// exception was thrown.
				if (waypoints != null) {
					waypoints.close();
				}
				if (tripPics != null) {
					tripPics.close();
				}
			}
		}

		result.put(BARIMAGES_HOLDER, this.imageBarHolderValue);

		return result;
	}

	/**
	 * Factory used to generate the waypoint descriptor.
	 * 
	 */
	private static class WaypointDescriptorFactory extends
			TrackDescriptorFactory {

		/**
		 * Counts waypoints only, apart from the overall index. For items W, P, W, the waypoints
		 * get secondaryIndex 1 and 2 and trackIndex 1 and 3.
		 */
		int wps = 1;


		@Override
		protected TrackDescriptor buildTrackDescriptor(Track t, int index) {
			Waypoint w = (Waypoint) t;
			TrackDescriptor td = new TrackDescriptor();

			td.trackIndex = index;
			td.trackName = w.getName();
			td.waypointId = w.getId();
			td.secondaryIndex = this.wps++;

			/* Determine the picture type */
			Picture p = PersistenceClient.getDaoFactory().getMediaDao()
					.getDefaultWaypointMediaItem(
							w.getTripId(), w.getId(), false);
			if (p != null) {
				if (p.isLandscape()) {
					td.pictureType = TrackDescriptor.PictureType.LANDSCAPE;
				} else {
					td.pictureType = TrackDescriptor.PictureType.PORTRAIT;
				}
			} else {
				td.pictureType = TrackDescriptor.PictureType.NO_PICTURE;
			}

			return td;
		}
	}

	/**
	 * Factory used to generate the picture descriptor.
	 * 
	 */
	private static class PictureDescriptorFactory extends
			TrackDescriptorFactory {

		/**
		 * Pictures and videos are numbered separately. For the sequence picture, video, picture,
		 * the secondaryIndex values are 1, 1 and 2.
		 */
		int pictures = 1;
		int videos = 1;


		@Override
		protected TrackDescriptor buildTrackDescriptor(Track t, int index) {

			Picture p = (Picture) t;
			TrackDescriptor td = new TrackDescriptor();

			td.trackIndex = index;
			td.trackName = p.getName();
			if (p.isVideo()) {
				td.isVideo = true;
				td.secondaryIndex = this.videos++;
			} else {
				td.secondaryIndex = this.pictures++;
			}
			if (p.isLandscape()) {
				td.pictureType = TrackDescriptor.PictureType.LANDSCAPE;
			} else {
				td.pictureType = TrackDescriptor.PictureType.PORTRAIT;
			}
			// The waypoint id is copied only when positive. Otherwise the descriptor keeps its
			// default value.
			if (p.getWaypointId() > 0) {
				td.waypointId = p.getWaypointId();
			}

			return td;
		}

	}

	/**
	 * Generates a TrackDescriptor.
	 * 
	 */
	private static abstract class TrackDescriptorFactory {

		/**
		 * index is the item's 1-based position in the chronological list of waypoints and media.
		 */
		protected abstract TrackDescriptor buildTrackDescriptor(Track t, int index);
	}
}
