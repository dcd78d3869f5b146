package com.fenlatro.mobile.tripjournal;

import android.content.Context;

import com.fenlatro.mobile.tripjournal.gps.TrackRouteClient;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.persistence.sql.SqlDaoFactory;
import com.fenlatro.mobile.tripjournal.services.MediaServiceClient;

/**
 * Sets up what the screens and services expect ready once the application has started.
 */
public class ApplicationInitializer {

	private final Context context;

	public ApplicationInitializer(Context context) {
		this.context = context;
	}

	/**
	 * Runs in every process of the application: the persistence over the application's content
	 * resolver.
	 */
	public void init() {
		PersistenceClient.setDaoFactory(new SqlDaoFactory(context.getContentResolver()));
	}

	/**
	 * Runs only in the main process: binds the media service and creates the track route service.
	 */
	public void initMainProcess() {
		MediaServiceClient.startService(context);
		TrackRouteClient.startService(context);
	}
}
