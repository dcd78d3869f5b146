package com.fenlatro.mobile.tripjournal.common;

import android.content.Context;

import com.fenlatro.mobile.tripjournal.model.LocationData;
import com.fenlatro.mobile.tripjournallite.R;

import java.util.Locale;

/**
 * Formats distances, speeds, altitudes, coordinates and durations in the unit system chosen in the
 * settings (GeneralSettingsPreference/UnitSystemPreference: "Metric", the default, or "Imperial").
 */
public class MeasurementsUtil {

	private static final String GENERAL_SETTINGS = "GeneralSettingsPreference";
	private static final String UNIT_SYSTEM = "UnitSystemPreference";
	private static final String IMPERIAL = "Imperial";

	private static final double METERS_PER_MILE = 1609.344;
	private static final double KM_PER_MILE = 1.609344;
	private static final double FEET_PER_METER = 3.2808399;

	private static boolean isImperial(Context context) {
		return IMPERIAL.equals(context.getSharedPreferences(GENERAL_SETTINGS, Context.MODE_PRIVATE).getString(UNIT_SYSTEM, null));
	}

	/**
	 * Splits milliseconds into {days, hours, minutes, seconds}.
	 */
	public static long[] getTimeInterval(long milliseconds, Context context) {
		long seconds = milliseconds / 1000;
		return new long[] { seconds / 86400, seconds % 86400 / 3600, seconds % 3600 / 60, seconds % 60 };
	}

	/**
	 * A duration as "[d days ]hh:mm:ss".
	 */
	public static String getTimeIntervalString(long milliseconds, Context context) {
		long[] times = getTimeInterval(milliseconds, context);
		String time = String.format(Locale.US, "%02d:%02d:%02d", times[1], times[2], times[3]);
		return times[0] > 0 ? times[0] + " days " + time : time;
	}

	/**
	 * The time the route was recorded, as getTimeIntervalString.
	 */
	public static StringBuilder getTimeIntervalStringForTrackRouteOn(Long milliseconds, Context context) {
		return new StringBuilder(getTimeIntervalString(milliseconds, context));
	}

	/**
	 * A distance in metres as {value, unit}: km or mi.
	 */
	public static String[] getDistanceString(double meters, Context context) {
		if (isImperial(context)) {
			return new String[] { String.format(Locale.US, "%.2f", meters / METERS_PER_MILE), "mi" };
		}
		return new String[] { String.format(Locale.US, "%.2f", meters / 1000), "km" };
	}

	/**
	 * A speed in km/h as {value, unit}: km/h or mph; null gives "not available" and no unit.
	 */
	public static String[] getSpeedString(Float kmPerHour, Context context) {
		if (kmPerHour == null) {
			return new String[] { context.getString(R.string.TripStatistics_not_available), "" };
		}
		if (isImperial(context)) {
			return new String[] { String.format(Locale.US, "%.1f", kmPerHour / KM_PER_MILE), "mph" };
		}
		return new String[] { String.format(Locale.US, "%.1f", kmPerHour), "km/h" };
	}

	/**
	 * An altitude in metres as {value, unit}: m or ft.
	 */
	public static String[] getAltitudeString(double meters, Context context) {
		if (isImperial(context)) {
			return new String[] { String.valueOf(Math.round(meters * FEET_PER_METER)), "ft" };
		}
		return new String[] { String.valueOf(Math.round(meters)), "m" };
	}

	/**
	 * A latitude in degrees, N or S, such as "12.50000 ° N": the form CurrentLocationTweetBuilder
	 * tells from a city name.
	 */
	public static String getLatitudeString(float latitude, Context context) {
		return String.format(Locale.US, "%.5f \u00b0 %s", Math.abs(latitude), latitude < 0 ? "S" : "N");
	}

	/**
	 * A longitude in degrees, E or W.
	 */
	public static String getLongitudeString(float longitude, Context context) {
		return String.format(Locale.US, "%.5f \u00b0 %s", Math.abs(longitude), longitude < 0 ? "W" : "E");
	}

	/**
	 * A decimal number of the Facebook XML export: two decimals, dot separated.
	 */
	public static String formatFacebookXmlDecimal(double value) {
		return String.format(Locale.US, "%.2f", value);
	}

	/**
	 * A coordinate of the Facebook XML export: six decimals, dot separated.
	 */
	public static String formatFacebookXmlCoordinate(double value) {
		return String.format(Locale.US, "%.6f", value);
	}

	/**
	 * The altitude of the location for the Facebook XML export.
	 */
	public static String getLocationAltitude(LocationData location) {
		return formatFacebookXmlDecimal(location.getAltitude());
	}
}
