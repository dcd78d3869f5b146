package com.fenlatro.mobile.tripjournal.common;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date formats of the exported files.
 */
public class DateFormatUtils {

	private static final String FACEBOOK_EXPORT_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * Formats the date for the Facebook XML export; null gives an empty text.
	 */
	public static String formatFacebookExportDateTime(Context context, Date date) {
		if (date == null) {
			return "";
		}
		return new SimpleDateFormat(FACEBOOK_EXPORT_DATE_TIME_FORMAT, Locale.US).format(date);
	}
}
