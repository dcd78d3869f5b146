/*
 * Builds the placeholder values for the email body that goes with an exported trip. The
 * constructor fixes the email type, export type, optional default picture and user message.
 * getTemplateName picks the body template from the email type and the export type. getValues fills
 * one map per trip from the trip itself, its stored statistics and counts read through the
 * persistence DAOs. Each call runs fresh DAO queries, so the figures match the database at the
 * moment the email is built.
 */
package com.fenlatro.mobile.tripjournal.emailexport.kmzexport.kmz;

import android.content.Context;

import com.fenlatro.mobile.tripjournal.common.MeasurementsUtil;
import com.fenlatro.mobile.tripjournal.common.TextInputValidator;
import com.fenlatro.mobile.tripjournal.exporter.TemplateFiller;
import com.fenlatro.mobile.tripjournal.model.Picture;
import com.fenlatro.mobile.tripjournal.model.Trip;
import com.fenlatro.mobile.tripjournal.model.TripStatistics;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournallite.R;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Email generating mechanism.
 * 
 */
public class EmailFiller extends TemplateFiller<Trip> {
	private static final String		KMZ_FILE_NAME_HOLDER	= "{{__KMZ_FILE_NAME__}}";

	private static final String		PHOTO_TYPE_HOLDER		= "{{__PHOTO_TYPE__}}";

	private static final String		MAX_ALTITUDE_HOLDER		= "{{__TRIP_MAX_ALTITUDE__}}";

	private static final String		MIN_ALTITUDE_HOLDER		= "{{__TRIP_MIN_ALTITUDE__}}";

	private static final String		TRIP_COMMENT_HOLDER		= "{{__TRIP_COMMENT__}}";

	private static final String		PHOTO_NAME_HOLDER		= "{{__PHOTO_COMMENT__}}";

	private static final String		END_HOLDER				= "{{__TRIP_END_TIME__}}";

	private static final String		START_HOLDER			= "{{__TRIP_START_TIME__}}";

	private static final String		NAME_HOLDER				= "{{__TRIP_NAME__}}";

	private static final String		ELAPSED_HOLDER			= "{{__TRIP_ELAPSED_TIME__}}";

	private static final String		DISTANCE_HOLDER			= "{{__TRIP_TOTAL_DISTANCE__}}";

	private static final String		WAYPOINTS_NUMBER_HOLDER	= "{{__TRIP_NUMBER_OF_WAYPOINTS__}}";

	private static final String		PICTURES_NUMBER_HOLDER	= "{{__TRIP_NUMBER_OF_PICTURES__}}";

	private static final String		TRACKPOINTS_NUMBER_HOLDER	= "{{__TRIP_NUMBER_OF_TRACKROUTEPOINTS__}}";

	/**
	 * Built in the constructor from a localized pattern resource and used for both the start and
	 * the end time.
	 */
	private SimpleDateFormat		LONG_DATE_FORMAT;

	private TripExportType			exportType;

	/**
	 * Optional; when null, the photo name and photo type placeholders both get empty strings.
	 */
	private Picture					defaultPicture;

	/**
	 * Free text from the user; it is HTML-escaped before it goes into the body.
	 */
	private String					emailMessage;

	private EmailType				emailType;

	public EmailFiller(Context context, EmailType emailType, TripExportType exportType, Picture defaultPicture,
					String emailMessage) {
		super(context);
		LONG_DATE_FORMAT = new SimpleDateFormat(context.getString(R.string.KMZ_date_long_format));
		this.exportType = exportType;
		this.emailType = emailType;
		this.defaultPicture = defaultPicture;
		this.emailMessage = emailMessage;
	}

	@Override
	protected String[] getPlaceHolderNames() {
		// Fourteen tokens. getValues puts a value for each of them, except the distance token,
		// which it skips when the stored distance is null.
		return new String[] { TRIP_COMMENT_HOLDER, NAME_HOLDER, START_HOLDER, END_HOLDER, ELAPSED_HOLDER,
						DISTANCE_HOLDER, WAYPOINTS_NUMBER_HOLDER, PICTURES_NUMBER_HOLDER, TRACKPOINTS_NUMBER_HOLDER,
						MAX_ALTITUDE_HOLDER, MIN_ALTITUDE_HOLDER, PHOTO_NAME_HOLDER, KMZ_FILE_NAME_HOLDER,
						PHOTO_TYPE_HOLDER };
	}

	@Override
	protected String getTemplateName() {
		// The EmailType constant decides the path and may vary it by export type.
		return emailType.getTemplateName(exportType);
	}

	@Override
	public Map<String, String> getValues(Trip trip) throws ExportException {
		Map<String, String> result = new HashMap<String, String>();

		// Escaping keeps user text from being read as markup in the HTML body, so "<b>" becomes
		// "&lt;b&gt;".
		String tripComment = StringEscapeUtils.escapeHtml(emailMessage);
		result.put(TRIP_COMMENT_HOLDER, tripComment);

		result.put(NAME_HOLDER, TextInputValidator.replaceEntityNameSpecialChars(trip.getName())); // __TRIP_NAME__

		result.put(START_HOLDER, LONG_DATE_FORMAT.format(trip.getStartDate())); // __TRIP_START_TIME__

		// Calculate elapsed time.
		long end;
		// A trip with no end date is treated as still running, so its elapsed time is measured up
		// to now.
		if (trip.getEndDate() != null) {
			end = trip.getEndDate().getTime();
		} else {
			end = System.currentTimeMillis();
		}
		long elapsed = end - trip.getStartDate().getTime();
		// The code reads the four returned slots as days, hours, minutes and seconds, going by the
		// labels appended below.
		long[] times = MeasurementsUtil.getTimeInterval(elapsed, context);

		StringBuilder elapsedTime = new StringBuilder();
		// Only two adjacent units are shown, starting at the largest nonzero one from days or
		// hours. For example, times {0, 2, 15, 40} gives "2 hours, 15 minutes", and times {0, 0,
		// 3, 9} gives "3 minutes, 9 seconds".
		if (times[0] > 0) {
			elapsedTime.append(times[0]).append(" days").append(", ").append(times[1]).append(" hours");
		} else if (times[1] > 0) {
			elapsedTime.append(times[1]).append(" hours").append(", ").append(times[2]).append(" minutes");
		} else {
			elapsedTime.append(times[2]).append(" minutes").append(", ").append(times[3]).append(" seconds");
		}

		result.put(ELAPSED_HOLDER, elapsedTime.toString());

		if (trip.getEndDate() != null) {
			result.put(END_HOLDER, LONG_DATE_FORMAT.format(trip.getEndDate())); // __TRIP_END_TIME__
		} else {
			result.put(END_HOLDER, "on going");
		}

		// Statistics are loaded once. The distance and both altitudes may be null, and each is
		// checked separately below.
		TripStatistics stats = PersistenceClient.getDaoFactory().getStatisticsDao().getTripStatistics(trip.getId());
		Double distance = stats.getDistance();
		Float maxAltitude = stats.getMaxAltitude();

		if (maxAltitude != null) {
			// The returned pair is read as value then unit and joined with one space.
			String[] altitudeString = MeasurementsUtil.getAltitudeString(maxAltitude, context);
			result.put(MAX_ALTITUDE_HOLDER, altitudeString[0] + " " + altitudeString[1]); // __TRIP_MAX_ALTITUDE__
		} else {
			result.put(MAX_ALTITUDE_HOLDER, "N/A");
		}

		Float minAltitude = stats.getMinAltitude();
		if (minAltitude != null) {
			String[] altitudeString = MeasurementsUtil.getAltitudeString(minAltitude, context);
			result.put(MIN_ALTITUDE_HOLDER, altitudeString[0] + " " + altitudeString[1]); // __TRIP_MIN_ALTITUDE__
		} else {
			result.put(MIN_ALTITUDE_HOLDER, "N/A");
		}

		// With no distance, no entry is put for the distance token.
		if (distance != null) {
			String[] distanceString = MeasurementsUtil.getDistanceString(distance, context);

			result.put(DISTANCE_HOLDER, distanceString[0] + " " + distanceString[1]); // __TRIP_TOTAL_DISTANCE__
		}

		// Each count is turned into text by concatenating it with an empty string.
		result.put(WAYPOINTS_NUMBER_HOLDER,
						PersistenceClient.getDaoFactory().getWaypointDao().getWaypointCount(trip.getId()) + "");

		result.put(PICTURES_NUMBER_HOLDER,
						PersistenceClient.getDaoFactory().getMediaDao().getTotalNumberOfPictures(trip.getId()) + "");

		result.put(TRACKPOINTS_NUMBER_HOLDER,
						PersistenceClient.getDaoFactory().getTrackDao().getTrackCount(trip.getId()) + "");

		if (defaultPicture != null) {
			result.put(PHOTO_NAME_HOLDER, defaultPicture.getName());
			// The orientation is written as the fixed words LANDSCAPE or PORTRAIT.
			result.put(PHOTO_TYPE_HOLDER, defaultPicture.isLandscape() ? "LANDSCAPE" : "PORTRAIT");
		} else {
			result.put(PHOTO_NAME_HOLDER, "");
			result.put(PHOTO_TYPE_HOLDER, "");
		}

		// The attachment file name comes from the export type, so the email names the same file
		// that the export produces.
		result.put(KMZ_FILE_NAME_HOLDER, exportType.getFileName());

		return result;
	}

	/**
	 * Maps each export flavour to the fixed attachment file name used in the email text.
	 */
	public enum TripExportType {
		KMZ_EXPORT {
			@Override
			public String getFileName() {
				return "TripJournal.kmz";
			}
		},
		GPX_EXPORT {
			@Override
			public String getFileName() {
				return "TripJournal.gpx";
			}
		},
		TRIP_EXPORT {
			@Override
			public String getFileName() {
				return "TripJournal.tjz";
			}
		};

		abstract String getFileName();
	}

	/**
	 * Selects the body template family. The choice between the two is made by the exporter from
	 * the email client setting.
	 */
	public enum EmailType {
		NOPICTURE {
			@Override
			String getTemplateName(TripExportType exportType) {
				String templateName;

				// Each export type has its own no-picture body; for example, GPX_EXPORT selects
				// the body_gpx template. The default branch falls back to the KMZ body.
				switch (exportType) {
					case KMZ_EXPORT:
						templateName = "email/nopics/body.template";
						break;
					case GPX_EXPORT:
						templateName = "email/nopics/body_gpx.template";
						break;
					case TRIP_EXPORT:
						templateName = "email/nopics/body_trip_export.template";
						break;
					default:
						templateName = "email/nopics/body.template";
						break;
				}
				return templateName;
			}
		},
		/**
		 * A single server-side body is used whatever the export type.
		 */
		SERVER_TEMPLATE {
			@Override
			String getTemplateName(TripExportType exportType) {
				return "email/servertemplate/body.template";
			}
		};

		abstract String getTemplateName(TripExportType exportType);
	}
}
