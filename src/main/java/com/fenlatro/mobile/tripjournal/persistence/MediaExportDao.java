package com.fenlatro.mobile.tripjournal.persistence;

import android.database.Cursor;

import com.fenlatro.mobile.tripjournal.exporter.ExportType;
import com.fenlatro.mobile.tripjournal.model.MediaExport;

/**
 * Lookups for export records by trip, waypoint, export type, format and name. Several overloads
 * take two String parameters, so argument order is not checked by the compiler.
 */
public interface MediaExportDao {
	public abstract MediaExport saveMediaExport(MediaExport entity);

	public abstract MediaExport getMediaExport(int tripId, int waypointId, ExportType exportType,
			String format);


	/**
	 * longitude_E6 is a longitude in millionths of a degree, the GeoPoint convention.
	 */
	public abstract MediaExport getMediaExport(int tripId, int waypointId, ExportType exportType,
			String format, int longitude_E6, String name);

	/**
	 * format comes before exportType here, unlike the getMediaExport overloads.
	 */
	public abstract MediaExport getPublicMediaExport(int tripId, int waypointId, String format,
			ExportType exportType, int longitude_E6, String name);

	public abstract MediaExport getPublicMediaExport(int tripId, ExportType exportType, String format, String name);
	
	public abstract MediaExport getMediaExportForTrip(int tripId,
			ExportType exportType, String format, String name);	

	public abstract Cursor getMediaExports(int tripId, ExportType exportType,
			String format, boolean includeNotCompleted, String name);

	/**
	 * Uses the same filters as getMediaExports but returns only the row count; includeNotCompleted
	 * also counts exports that are not completed.
	 */
	public abstract int getMediaExportCount(int tripId, ExportType exportType,
			String format, boolean includeNotCompleted, String name);

	public abstract MediaExport getMediaExport(int tripId, ExportType exportType, String name);

	public abstract MediaExport getFacebookXmlMediaExport(int tripId, String mediaExportType);

	public abstract void deleteAll(int tripId);

	/**
	 * Unlike the other overloads, this takes the export type as a String and returns a Cursor.
	 */
	public abstract Cursor getMediaExport(int tripId, int waypointId, String mediaExportType);

	public abstract void setNewAlbumId(MediaExport m, String albumId);

	public abstract void setNotDefaultForWaypoint(MediaExport m);

	public abstract void updateMediaExport(int tripId, ExportType flickrService, String photo,
			String name, String id);

	public abstract void deleteWaypointMediaExportItems(int tripId, int waypointId);

	public abstract int getExportedWaypointVideosCount(int id, int waypointId, String albumId);

	public abstract int getExportedTripVideosCount(int _id, String albumId);

}
