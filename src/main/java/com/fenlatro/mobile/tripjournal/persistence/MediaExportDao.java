package com.fenlatro.mobile.tripjournal.persistence;

import android.database.Cursor;

import com.fenlatro.mobile.tripjournal.exporter.ExportType;
import com.fenlatro.mobile.tripjournal.model.MediaExport;

/**
 * Lookups for export records by trip, item, export type, account and upload type. Several overloads
 * take two String parameters, so argument order is not checked by the compiler.
 */
public interface MediaExportDao {
	public abstract MediaExport saveMediaExport(MediaExport entity);

	public abstract MediaExport getMediaExport(int tripId, int pictureId, ExportType exportType,
			String exportAccount);


	public abstract MediaExport getMediaExport(int tripId, int pictureId, ExportType exportType,
			String exportAccount, int waypointId, String uploadType);

	/**
	 * account comes before exportType here, unlike the getMediaExport overloads.
	 */
	public abstract MediaExport getPublicMediaExport(int tripId, int pictureId, String account,
			ExportType exportType, int waypointId, String uploadType);

	public abstract MediaExport getPublicMediaExport(int tripId, ExportType exportType, String uploadType, String username);
	
	public abstract MediaExport getMediaExportForTrip(int tripId,
			ExportType exportType, String account, String uploadType);	

	public abstract Cursor getMediaExports(int tripId, ExportType exportType,
			String exportAccount, boolean allPictures, String uploadType);

	/**
	 * Uses the same filters as getMediaExports but returns only the row count; allPictures counts
	 * every export of the account, not only those of the waypoints' default pictures.
	 */
	public abstract int getMediaExportCount(int tripId, ExportType exportType,
			String exportAccount, boolean allPictures, String uploadType);

	public abstract MediaExport getMediaExport(int tripId, ExportType exportType, String uploadType);

	public abstract MediaExport getFacebookXmlMediaExport(int tripId, String facebookUserName);

	public abstract void deleteAll(int tripId);

	/**
	 * Unlike the other overloads, this takes no export type and returns a Cursor.
	 */
	public abstract Cursor getMediaExport(int tripId, int waypointId, String uploadType);

	public abstract void setNewAlbumId(MediaExport m, String albumId);

	public abstract void setNotDefaultForWaypoint(MediaExport m);

	public abstract void updateMediaExport(int tripId, ExportType exportType, String user,
			String uploadType, String exportedInfo);

	public abstract void deleteWaypointMediaExportItems(int tripId, int waypointId);

	public abstract int getExportedWaypointVideosCount(int tripId, int waypointId, String exportAccount);

	public abstract int getExportedTripVideosCount(int tripId, String exportAccount);

}
