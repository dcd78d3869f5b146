/*
 * Reads the single settings row through the content resolver and maps its name and version columns
 * into a new settings object.
 */
package com.fenlatro.mobile.tripjournal.persistence.sql;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;

import com.fenlatro.mobile.tripjournal.model.ApplicationSettings;
import com.fenlatro.mobile.tripjournal.persistence.ApplicationSettingsDao;

/**
 * Application settings DAO over the settings content provider, which serves only settings/#;
 * the settings row has id 1.
 */
public class SqlApplicationSettingsDao extends BaseSqlDao implements ApplicationSettingsDao {

	/**
	 * Constructor
	 * @param contentResolver - content resolver
	 */
	public SqlApplicationSettingsDao(ContentResolver contentResolver) {
		super(contentResolver);
	}

	@Override
	public ApplicationSettings getApplicationSettings() {
		Cursor c = null;
		try {
			// The item URI and the _id=1 selection both point at row 1. Only AppName and
			// AppVersion are asked for, in that order, which the getString(0) and getString(1)
			// calls rely on.
			c = contentResolver.query(ContentUris.withAppendedId(ContentProviderBase.AppSettingsMetadata.CONTENT_URI, 1),
					new String[] {"AppName", "AppVersion"}, "_id=?", new String[] {"1"}, null);
			// A missing row gives null rather than default settings.
			if (!c.moveToFirst()) {
				return null;
			}
			ApplicationSettings settings = new ApplicationSettings();
			settings.setAppName(c.getString(0));
			settings.setAppVersion(c.getString(1));
			return settings;
		} finally {
			// The cursor is closed on both the null path and the mapped path.
			releaseCursor(c);
		}
	}
}
