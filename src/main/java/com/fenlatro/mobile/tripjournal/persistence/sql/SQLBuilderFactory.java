package com.fenlatro.mobile.tripjournal.persistence.sql;

import android.database.sqlite.SQLiteQueryBuilder;

import com.fenlatro.mobile.tripjournal.common.LoggingUtil;

/**
 * Makes the query builders of the content providers; once logging is enabled, the builders log
 * the SQL they build.
 */
public class SQLBuilderFactory {

	private static final String TAG = "SQLBuilderFactory";

	private static boolean sqlLogging;

	/**
	 * Turns logging of the built SQL on or off for builders made afterwards.
	 */
	public static void enableSqlLogging(boolean enabled) {
		sqlLogging = enabled;
	}

	/**
	 * A new query builder.
	 */
	public static SQLiteQueryBuilder createSQLBuilder() {
		if (!sqlLogging) {
			return new SQLiteQueryBuilder();
		}
		return new SQLiteQueryBuilder() {
			@Override
			public String buildQuery(String[] projectionIn, String selection, String groupBy,
					String having, String sortOrder, String limit) {
				String sql = super.buildQuery(projectionIn, selection, groupBy, having, sortOrder, limit);
				LoggingUtil.d(TAG, sql);
				return sql;
			}
		};
	}
}
