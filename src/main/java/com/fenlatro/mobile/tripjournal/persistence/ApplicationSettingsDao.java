/*
 * Declares the single lookup through which callers read the stored application settings.
 */
package com.fenlatro.mobile.tripjournal.persistence;

import com.fenlatro.mobile.tripjournal.model.ApplicationSettings;

/**
 * Application settings data access.
 */
public interface ApplicationSettingsDao {

	public abstract ApplicationSettings getApplicationSettings();
}
