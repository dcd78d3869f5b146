/*
 * Builds one SQL-backed DAO of each kind over a single ContentResolver and hands out logging
 * proxies of them. The constructor creates all the concrete DAOs, wraps each in a proxy from
 * LoggingUtil, and only then wires the DAOs to one another through setters. The setters receive
 * the proxies, so calls from one DAO into another are logged too. The getters return those same
 * proxies for the life of the factory. dumpDatabase reads every listed table through its content
 * URI and writes the result to a timestamped text file.
 */
package com.fenlatro.mobile.tripjournal.persistence.sql;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Binder;

import com.fenlatro.mobile.tripjournal.TripJournalApplication;
import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.persistence.ApplicationSettingsDao;
import com.fenlatro.mobile.tripjournal.persistence.ContactDao;
import com.fenlatro.mobile.tripjournal.persistence.DaoFactory;
import com.fenlatro.mobile.tripjournal.persistence.MediaDao;
import com.fenlatro.mobile.tripjournal.persistence.MediaExportDao;
import com.fenlatro.mobile.tripjournal.persistence.NoteDao;
import com.fenlatro.mobile.tripjournal.persistence.StatisticsDao;
import com.fenlatro.mobile.tripjournal.persistence.TrackDao;
import com.fenlatro.mobile.tripjournal.persistence.TripDao;
import com.fenlatro.mobile.tripjournal.persistence.WaypointDao;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class SqlDaoFactory extends Binder implements DaoFactory {

	/**
	 * Used only by dumpTable; each DAO gets its own reference in its constructor.
	 */
	private ContentResolver contentResolver;
	/**
	 * Each DAO field holds the logging proxy, not the concrete object, so callers of the getters
	 * never receive an unwrapped instance.
	 */
	private NoteDao noteDao;
	private TripDao tripDao;
	private TrackDao trackDao;
	private WaypointDao waypointDao;
	private StatisticsDao statisticsDao;
	private MediaDao pictureDao;
	private MediaExportDao mediaExportDao;
	private ContactDao contactDao;
	private ApplicationSettingsDao applicationSettingsDao;

	public SqlDaoFactory(ContentResolver cr) {

		this.contentResolver = cr;

		SqlNoteDao sqlNoteDao = new SqlNoteDao(cr);
		SqlTripDao sqlTripDao = new SqlTripDao(cr);
		SqlTrackDao sqlTrackDao = new SqlTrackDao(cr);
		SqlWaypointDao sqlWaypointDao = new SqlWaypointDao(cr);
		SqlStatisticsDao sqlStatisticsDao = new SqlStatisticsDao(cr);
		SqlMediaDao sqlPictureDao = new SqlMediaDao(cr);
		SqlMediaExportDao sqlMediaExportDao = new SqlMediaExportDao(cr);
		SqlContactDao sqlContactDao = new SqlContactDao(cr);
		SqlApplicationSettingsDao sqlApplicationSettingsDao = new SqlApplicationSettingsDao(cr);

		// All proxies must exist before the setters below run, because DAOs refer to each other in
		// cycles such as trip to waypoint and waypoint to trip. Constructor arguments could not
		// express these cycles.
		noteDao = LoggingUtil.<NoteDao> getLoggingProxy(NoteDao.class, sqlNoteDao);
		tripDao = LoggingUtil.<TripDao> getLoggingProxy(TripDao.class, sqlTripDao);
		trackDao = LoggingUtil.<TrackDao> getLoggingProxy(TrackDao.class, sqlTrackDao);
		waypointDao = LoggingUtil.<WaypointDao> getLoggingProxy(WaypointDao.class, sqlWaypointDao);
		statisticsDao = LoggingUtil.<StatisticsDao> getLoggingProxy(StatisticsDao.class, sqlStatisticsDao);
		pictureDao = LoggingUtil.<MediaDao> getLoggingProxy(MediaDao.class, sqlPictureDao);
		mediaExportDao = LoggingUtil.<MediaExportDao> getLoggingProxy(MediaExportDao.class, sqlMediaExportDao);
		contactDao = LoggingUtil.<ContactDao> getLoggingProxy(ContactDao.class, sqlContactDao);
		applicationSettingsDao = LoggingUtil.<ApplicationSettingsDao> getLoggingProxy(ApplicationSettingsDao.class, sqlApplicationSettingsDao);

		// Setters are called on the concrete objects, while the argument is always a proxy; for
		// example, the trip DAO reaches notes through noteDao.
		sqlTripDao.setNoteDao(noteDao);
		sqlTripDao.setPictureDao(pictureDao);
		sqlTripDao.setStatisticsDao(statisticsDao);
		sqlTripDao.setWaypointDao(waypointDao);
		sqlTripDao.setTrackDao(trackDao);
		sqlTripDao.setMediaExportDao(mediaExportDao);
		sqlTripDao.setApplicationSettingsDao(applicationSettingsDao);

		sqlTrackDao.setStatisticsDao(statisticsDao);
		sqlTrackDao.setWaypointDao(waypointDao);

		sqlWaypointDao.setTripDao(tripDao);
		sqlWaypointDao.setStatisticsDao(statisticsDao);
		sqlWaypointDao.setNoteDao(noteDao);
		sqlWaypointDao.setPictureDao(pictureDao);
		sqlWaypointDao.setMediaExportDao(mediaExportDao);

		sqlStatisticsDao.setTrackDao(trackDao);

		sqlPictureDao.setTripDao(tripDao);
		sqlPictureDao.setWaypointDao(waypointDao);

		sqlNoteDao.setTripDao(tripDao);
		sqlNoteDao.setWaypointDao(waypointDao);

		sqlMediaExportDao.setTripDao(tripDao);
	}

	/**
	 * Appends a header line and the rows of one content URI to the buffer. The cursor is closed in
	 * finally even if the dump throws, and the null check covers a query that returned no cursor.
	 */
	private void dumpTable(Uri contentUri, StringBuilder buffer) {
		buffer.append("Dumping table ").append(contentUri).append('\n');

		Cursor c = null;
		try {
			c = contentResolver.query(contentUri, null, null, null, null);
			DatabaseUtils.dumpCursor(c, buffer);
		}
		finally {
			if (c != null) {
				c.close();
			}
		}
	}

	@Override
	public void dumpDatabase() {

		// All eight tables are gathered in memory before any file is opened.
		StringBuilder buffer = new StringBuilder(256);
		dumpTable(ContentProviderBase.TripMetadata.CONTENT_URI, buffer);
		dumpTable(ContentProviderBase.TripStatisticsMetadata.CONTENT_URI, buffer);
		dumpTable(ContentProviderBase.TrackRouteMetadata.CONTENT_URI, buffer);
		dumpTable(ContentProviderBase.NoteMetadata.CONTENT_URI, buffer);
		dumpTable(ContentProviderBase.PictureMetadata.CONTENT_URI, buffer);
		dumpTable(ContentProviderBase.WaypointMetadata.CONTENT_URI, buffer);
		dumpTable(ContentProviderBase.MediaExportMetadata.CONTENT_URI, buffer);
		dumpTable(ContentProviderBase.ContactMetadata.CONTENT_URI, buffer);

		// The result of mkdirs is not checked. If the folder is missing, opening the FileWriter
		// fails and the IOException is logged below.
		File cacheDir = new File(TripJournalApplication.APPLICATION_FOLDER + "/dbdump");
		cacheDir.mkdirs();

		// The millisecond timestamp gives each dump its own file, so earlier dumps are kept.
		File traceFile = new File(cacheDir, "dbdump_" + System.currentTimeMillis() + ".txt");

		try {
			PrintWriter writer = new PrintWriter(new FileWriter(traceFile));
			writer.write(buffer.toString());
			writer.close();
		}
		catch (IOException e) {
			// An IOException is only logged, so the caller is not told the dump failed.
			LoggingUtil.e("SqlDaoFactory", e.getMessage(), e);
		}
	}

	@Override
	public MediaDao getMediaDao() {
		return pictureDao;
	}

	@Override
	public TrackDao getTrackDao() {
		return trackDao;
	}

	@Override
	public TripDao getTripDao() {
		return tripDao;
	}

	@Override
	public WaypointDao getWaypointDao() {
		return waypointDao;
	}

	@Override
	public StatisticsDao getStatisticsDao() {
		return statisticsDao;
	}

	@Override
	public NoteDao getNoteDao() {
		return noteDao;
	}

	@Override
	public MediaExportDao getMediaExportDao() {
		return mediaExportDao;
	}

	@Override
	public ContactDao getContactDao() {
		return contactDao;
	}

	@Override
	public ApplicationSettingsDao getApplicationSettingsDao() { return applicationSettingsDao; }
}
