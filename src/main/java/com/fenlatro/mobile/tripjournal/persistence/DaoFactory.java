/*
 * Serves as an IBinder that hands out every data-access object the app uses, plus a database dump,
 * from one bound object.
 */
package com.fenlatro.mobile.tripjournal.persistence;

import android.os.IBinder;

public interface DaoFactory extends IBinder {

	TripDao getTripDao();

	NoteDao getNoteDao();

	WaypointDao getWaypointDao();

	MediaDao getMediaDao();

	void dumpDatabase();

	TrackDao getTrackDao();

	StatisticsDao getStatisticsDao();

	MediaExportDao getMediaExportDao();

	ApplicationSettingsDao getApplicationSettingsDao();

	ContactDao getContactDao();
}
