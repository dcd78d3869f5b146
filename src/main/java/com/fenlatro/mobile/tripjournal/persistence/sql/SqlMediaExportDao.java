/*
 * Records which trip media have been exported where, and reads those records back, through an
 * Android ContentResolver against the media export provider URIs. Each query builds a selection
 * string with ? placeholders and a matching argument array, so the two must stay in the same
 * order. Single-record lookups map the first row with ObjectMapper and release the cursor in a
 * finally block. Methods that return a Cursor leave closing it to the caller. Counts come from a
 * separate count URI, and updates address one row by appending its id to CONTENT_URI.
 */
package com.fenlatro.mobile.tripjournal.persistence.sql;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.fenlatro.mobile.tripjournal.exporter.ExportType;
import com.fenlatro.mobile.tripjournal.model.MediaExport;
import com.fenlatro.mobile.tripjournal.persistence.MediaExportDao;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.persistence.TripDao;

public class SqlMediaExportDao extends BaseSqlDao implements MediaExportDao {

	/**
	 * Assigned only through setTripDao; no method shown here reads it.
	 */
	private TripDao tripDao;
	/**
	 * Constructor
	 * @param contentResolver - content resolver
	 */
	public SqlMediaExportDao(ContentResolver contentResolver) {
		super(contentResolver);
	}

	/**
	 * Reads the count from column 0 of the first row of the count URI's result, and returns 0 when
	 * that cursor has no row. With allPictures false, only rows tied to a waypoint (WaypointId>0)
	 * that are that waypoint's default are counted.
	 */
	@Override
	public int getMediaExportCount(int tripId, ExportType exportedTo, 
			                       String exportAccount, boolean allPictures, String uploadType) {
		Cursor cursor = null;
		try {
			if (allPictures) {
				cursor = this.contentResolver.query(ContentProviderBase.MediaExportMetadata.PICTURE_EXPORT_COUNT_URI, null, 
						"TripId=? AND ExportedTo=? AND " 
						+ "ExportAccount=? AND UploadType=?", 
						new String[] {String.valueOf(tripId), exportedTo.toString(), exportAccount, uploadType}, null);
			} else {
				cursor = this.contentResolver.query(ContentProviderBase.MediaExportMetadata.PICTURE_EXPORT_COUNT_URI, null, 
						"TripId=? AND ExportedTo=? AND WaypointId>0 AND " 
					    + "DefaultForWaypoint=1 AND ExportAccount=? AND " 
						+ "UploadType=?", 
					    new String[] {String.valueOf(tripId), exportedTo.toString(), exportAccount, uploadType}, null);				
			}
			// The cursor is dereferenced without a null check, so a null result from query throws
			// NullPointerException here, and releaseCursor still runs.
			if (cursor.moveToFirst()) {
				return cursor.getInt(0);
			}
			return 0;
		} finally {
			this.releaseCursor(cursor);
		}
	}

	/**
	 * Appending LIMIT 1 to the descending _id sort order keeps only the row with the highest _id
	 * for this trip, target and upload type, or returns null when none match.
	 */
	@Override
	public MediaExport getMediaExport(int tripId, ExportType exportedTo, String uploadType) {
		Cursor cursor = null;
		try {
			cursor = this.contentResolver.query(ContentProviderBase.MediaExportMetadata.CONTENT_URI, 
				    null, 
				    "TripId=? AND ExportedTo=? AND UploadType=?", 
				    new String[] {String.valueOf(tripId), exportedTo.toString(), uploadType}, 
				    "_id DESC LIMIT 1");
			if (cursor.moveToFirst()) {
				return ObjectMapper.mapMediaExport(cursor);
			}
			return null;
		} finally {
			this.releaseCursor(cursor);
		}
	}

	/**
	 * Same newest-row rule as above, narrowed to rows with Privacy=1 that belong to the given
	 * account.
	 */
	@Override
	public MediaExport getPublicMediaExport(int tripId, ExportType exportedTo, String uploadType, String username) {
		Cursor cursor = null;
		try {
			cursor = this.contentResolver.query(
						ContentProviderBase.MediaExportMetadata.CONTENT_URI, 
						null, 
					    "TripId=? AND ExportedTo=? AND " 
					    + "UploadType=? AND Privacy=1" 
					    + " AND ExportAccount=?", 
					    new String[] {String.valueOf(tripId), exportedTo.toString(), uploadType, username}, 
					    " _id DESC LIMIT 1");
			if (cursor.moveToFirst()) {
				return ObjectMapper.mapMediaExport(cursor);
			}
			return null;
		} finally {
			this.releaseCursor(cursor);
		}
	}
	
	public void setTripDao(TripDao tripDao) {
		this.tripDao = tripDao;
	}

	/**
	 * Every field except the id is copied into the insert values. The insert URI carries the
	 * current id appended, and the id from the returned URI's last segment is written back into
	 * the same object, which is then returned.
	 */
	@Override
	public MediaExport saveMediaExport(MediaExport mediaExport) {
		ContentValues values = new ContentValues();
		values.put("TripId", mediaExport.getTripId());
		values.put("WaypointId", mediaExport.getWaypointId());
		values.put("PictureId", mediaExport.getPictureId());
		values.put("ExportedTo", mediaExport.getExportedTo().toString());
		// ContentValues stores this boolean as a boolean value; the queries in this class match it
		// with DefaultForWaypoint=1.
		values.put("DefaultForWaypoint", mediaExport.isDefaultForWaypoint());
		values.put("AdditionalInformation", mediaExport.getAdditionalInformation());
		values.put("ExportAccount", mediaExport.getExportAccount());
		values.put("UploadType", mediaExport.getUploadType());
		values.put("Privacy", mediaExport.getPrivacy());
		values.put("ItemName", mediaExport.getItemName());
		
	    Uri mediaExportUri = ContentUris.withAppendedId(ContentProviderBase.MediaExportMetadata.CONTENT_URI, mediaExport.getId());
	    Uri insertedRecordUri = this.contentResolver.insert(mediaExportUri, values);
	    
	    // A null URI from insert throws NullPointerException here, and a last segment that is not
	    // a number throws NumberFormatException.
	    int mediaExportId = Integer.parseInt(insertedRecordUri.getLastPathSegment());
	    mediaExport.setId(mediaExportId);
	    
	    return mediaExport;
	}

	/**
	 * The caller owns the returned cursor and must close it. With photoSelection true every
	 * matching row is returned; otherwise only waypoint default rows are.
	 */
	@Override
	public Cursor getMediaExports(int tripId, ExportType exportedTo, String exportAccount, boolean photoSelection,
			String uploadType) {
		Cursor cursor = null;
	    if (photoSelection) {
	    	cursor = this.contentResolver.query(ContentProviderBase.MediaExportMetadata.CONTENT_URI, 
	    			null, 
	    		    "TripId=? AND ExportedTo=? AND ExportAccount=?" 
	    		    + " AND UploadType=?", 
	    		    new String[] {String.valueOf(tripId), exportedTo.toString(), exportAccount, uploadType}, 
	    		    null);
	    } else {
	    	cursor = this.contentResolver.query(ContentProviderBase.MediaExportMetadata.CONTENT_URI, 
					null, 
				    "TripId=? AND ExportedTo=? AND " 
				    + "WaypointId>0 AND " 
				    + "DefaultForWaypoint=1 AND UploadType=?" 
			        + " AND ExportAccount=?", 
				    new String[] {String.valueOf(tripId), exportedTo.toString(), uploadType, exportAccount}, 
				    null);
	    }
	    return cursor;
	}

	/**
	 * No sort order is given, so when several rows match, which one comes back first is up to the
	 * provider.
	 */
	@Override
	public MediaExport getMediaExportForTrip(int tripId, ExportType exportType, String account, String uploadType) {
		Cursor cursor = null;
		try {
			cursor = this.contentResolver.query(ContentProviderBase.MediaExportMetadata.CONTENT_URI, 
					null, 
				    "TripId=? AND ExportedTo=? AND " 
				    + "ExportAccount=?" 
				    + " AND UploadType=?", 
				    new String[] {String.valueOf(tripId), exportType.toString(), account, uploadType}, 
				    null);
			
			if (cursor.moveToFirst()) {
				return ObjectMapper.mapMediaExport(cursor);
			}
		} finally {
			this.releaseCursor(cursor);
		}
		return null;
	}
	
	/**
	 * Removes every export row for the trip, whatever its target, account or upload type.
	 */
	@Override
	public void deleteAll(int tripId) {
		this.contentResolver.delete(ContentProviderBase.MediaExportMetadata.CONTENT_URI, "TripId=?",
				                    new String[] {String.valueOf(tripId)} );
	}

	/**
	 * A waypointId of zero or less drops the waypoint filter, so a match on any waypoint counts.
	 * The account is compared case-insensitively by lowering both the column and the argument. A
	 * null exportAccount throws NullPointerException at toLowerCase.
	 */
	@Override
	public MediaExport getMediaExport(int tripId, int pictureId, ExportType exportType, String exportAccount, int waypointId, String uploadType) {
		Cursor cursor = null;
		try {
			if (waypointId <= 0) {
				cursor = this.contentResolver.query(ContentProviderBase.MediaExportMetadata.CONTENT_URI, 
						null, 
						"pictureId=? AND tripId=? AND " 
						+ "ExportedTo=? AND LOWER(ExportAccount)=?" 
					    + " AND UploadType=?", 
						new String[] {String.valueOf(pictureId), String.valueOf(tripId), exportType.toString(), exportAccount.toLowerCase(),
								      uploadType}, 
					    null);
			} else {
				cursor = this.contentResolver.query(ContentProviderBase.MediaExportMetadata.CONTENT_URI, 
						null, 
						"pictureId=? AND tripId=? AND " 
						+ "ExportedTo=? AND waypointId=? AND " 
						+ "LOWER(ExportAccount)=?" 
						+ " AND UploadType=?", 
						new String[] {String.valueOf(pictureId), String.valueOf(tripId), exportType.toString(), String.valueOf(waypointId), 
								      exportAccount.toLowerCase(), uploadType}, 
						null);
			}
			// A fresh cursor sits before the first row, so moveToNext here reaches the same row
			// that moveToFirst would.
			if (cursor.moveToNext()) {
				return ObjectMapper.mapMediaExport(cursor);
			}
		} finally {
			this.releaseCursor(cursor);
		}
		
		return null;
	}

	/**
	 * Unlike the overload above, the account match here is case-sensitive and there is no upload
	 * type filter, while the newest row is still picked by _id DESC LIMIT 1.
	 */
	@Override
	public MediaExport getMediaExport(int tripId, int pictureId, ExportType exportType, String exportAccount) {
		Cursor cursor = null;
		try {
			cursor = this.contentResolver.query(ContentProviderBase.MediaExportMetadata.CONTENT_URI,
					null,
					"TripId=? AND PictureId=? AND ExportedTo=? AND ExportAccount=?",
					new String[] {String.valueOf(tripId), String.valueOf(pictureId), exportType.toString(), exportAccount},
					"_id DESC LIMIT 1");
			if (cursor.moveToFirst()) {
				return ObjectMapper.mapMediaExport(cursor);
			}
			return null;
		} finally {
			this.releaseCursor(cursor);
		}
	}

	@Override
	public MediaExport getPublicMediaExport(int tripId, int pictureId, 
			String account, ExportType exportedTo, int waypointId, String uploadType) {
		String selection = null;
		String[] selectionArgs = null;
		
		// A null account removes the ExportAccount condition, so a public export made from any
		// account can match.
		if (account == null) {
			selection = "pictureId=? AND tripId=? AND " 
		    + "ExportedTo=? AND " 
			+ "UploadType=? AND Privacy=1";	
			selectionArgs = new String[] {String.valueOf(pictureId), String.valueOf(tripId), exportedTo.toString(), uploadType};
		} else {
			selection = "pictureId=? AND tripId=? AND " 
			+ "ExportAccount=? AND ExportedTo=? AND " 
			+ "UploadType=? AND Privacy=1";
			selectionArgs = new String[] {String.valueOf(pictureId), String.valueOf(tripId), account, exportedTo.toString(), uploadType};
		}
		
		String sortOrder = "_id DESC LIMIT 1";
		
		Cursor cursor = null;
		try {	
			if (waypointId <= 0) {
				cursor = this.contentResolver.query(ContentProviderBase.MediaExportMetadata.CONTENT_URI, 
							null, 
							selection, selectionArgs, 
						    sortOrder);			
			} else {
				// The waypoint condition goes at the end of the selection, so its value must be
				// the last argument. For example, account "Ann" and waypoint 7 give the arguments
				// pictureId, tripId, "Ann", exportedTo, uploadType, "7".
				String query = selection + " AND waypointId=?";
				String waypoint = String.valueOf(waypointId);
				// The array is one longer than the base arguments, which are copied unchanged
				// before the waypoint value is put in the last slot.
				String[] selArgs = new String[selectionArgs.length + 1];
				System.arraycopy(selectionArgs, 0, selArgs, 0, selectionArgs.length);
				selArgs[selectionArgs.length] = waypoint;
				
				cursor = this.contentResolver.query(ContentProviderBase.MediaExportMetadata.CONTENT_URI, 
						null, 
						query, selArgs, 
					    sortOrder);			
			}
			
			if (cursor.moveToNext()) {
				return ObjectMapper.mapMediaExport(cursor);
			}	
		} finally {
			this.releaseCursor(cursor);
		}
		
		return null;
	}

	@Override
	public void deleteWaypointMediaExportItems(int tripId, int waypointId) {
		this.contentResolver.delete(ContentProviderBase.MediaExportMetadata.CONTENT_URI, 
						"TripId=? AND WaypointId=?", 
				        new String[] {String.valueOf(tripId), String.valueOf(waypointId)});		
	}

	/**
	 * Returns the waypoint's default export rows for one upload type as an open cursor, which the
	 * caller must close.
	 */
	@Override
	public Cursor getMediaExport(int tripId, int waypointId, String uploadType) {
		Cursor cursor = this.contentResolver.query(ContentProviderBase.MediaExportMetadata.CONTENT_URI, null, 			
			    "TripId=? AND WaypointId=? AND " 
				+ "UploadType=? AND "
				             + "DefaultForWaypoint=1", 
			    new String[] {String.valueOf(tripId), String.valueOf(waypointId), uploadType}, 
			    null);
		
		return cursor;
	}

	/**
	 * The URI is built before the check, but the update runs only for a positive id, so an export
	 * that was never saved is skipped without any error.
	 */
	@Override
	public void setNotDefaultForWaypoint(MediaExport mediaExport) {
		ContentValues values = new ContentValues();
		values.put("DefaultForWaypoint", "0");
		
		Uri itemUri = ContentUris.withAppendedId(ContentProviderBase.MediaExportMetadata.CONTENT_URI, mediaExport.getId());
		
		if (mediaExport.getId() > 0) {
			this.contentResolver.update(itemUri, values, null, null);
		}
	}

	/**
	 * Overwrites AdditionalInformation with the new album URL, under the same positive-id rule as
	 * setNotDefaultForWaypoint.
	 */
	@Override
	public void setNewAlbumId(MediaExport mediaExport, String newAlbumUrl) {
		ContentValues values = new ContentValues();
		values.put("AdditionalInformation", newAlbumUrl);
		Uri itemUri = ContentUris.withAppendedId(ContentProviderBase.MediaExportMetadata.CONTENT_URI, mediaExport.getId());
		
		if (mediaExport.getId() > 0) {
			this.contentResolver.update(itemUri, values, null, null);
		}		
	}

	/**
	 * Looks up the trip-level record with the literal upload type "TRIP" through the DAO from the
	 * factory, not through this instance. It then replaces that record's AdditionalInformation
	 * with exportedInfo. If no record exists, it returns without writing anything.
	 */
	@Override
	public void updateMediaExport(int tripId, ExportType exportType, String user, String uploadType, 
			String exportedInfo) {
		MediaExportDao mediaExportDao = PersistenceClient.getDaoFactory().getMediaExportDao();
		MediaExport mediaExport = mediaExportDao.getMediaExportForTrip(tripId, exportType, user, "TRIP");
		if (mediaExport == null) {
			return;
		}
		
		ContentValues values = new ContentValues();
		values.put("AdditionalInformation", exportedInfo);
		
		Uri itemUri = ContentUris.withAppendedId(ContentProviderBase.MediaExportMetadata.CONTENT_URI, mediaExport.getId());
		
		if (mediaExport.getId() > 0) {
			this.contentResolver.update(itemUri, values, null, null);
		}			
	}

	/**
	 * A null user name returns null without running a query. Otherwise it returns the first
	 * Facebook export row for this account that has the upload type "FACEBOOK_XML".
	 */
	@Override
	public MediaExport getFacebookXmlMediaExport(int tripId,
			String facebookUserName) {
		MediaExport mediaExport = null;
		if (null != facebookUserName) {
			Cursor cursor = null;
			try {
				cursor = this.contentResolver.query(ContentProviderBase.MediaExportMetadata.CONTENT_URI, 
						null, 
						"TripId=? AND ExportedTo=? AND " + 
						"ExportAccount=?" + " AND UploadType" + 
						"=?", 
						new String[] {String.valueOf(tripId), ExportType.FACEBOOK.toString(), 
									  facebookUserName, "FACEBOOK_XML"}, 
						null);
				
				if (cursor.moveToFirst()) {
					mediaExport = ObjectMapper.mapMediaExport(cursor);
				} 
			} finally {
				this.releaseCursor(cursor);
			}			
		}
		
		return mediaExport;
	}

	/**
	 * Counts only Facebook exports whose UploadType is the literal 'VIDEO', for one trip and
	 * account, and returns 0 when the count cursor has no row.
	 */
	@Override
	public int getExportedTripVideosCount(int tripId, String exportAccount) {
		Cursor cursor = null;
		try {
			cursor = this.contentResolver.query(ContentProviderBase.MediaExportMetadata.PICTURE_EXPORT_COUNT_URI,
												null,
				                                "TripId=? AND " + 
												"ExportAccount=? AND " +
												"ExportedTo=? AND " + 
				                                "UploadType='VIDEO'",
				                                new String[] {String.valueOf(tripId), exportAccount, 
															  ExportType.FACEBOOK.toString()},
				                                null);
			if (cursor.moveToFirst()) {
				return cursor.getInt(0);
			}			
		} finally {
			this.releaseCursor(cursor);
		}
		
		return 0;
	}

	/**
	 * Same as the trip video count, further limited to the one waypoint; a waypointId of 0 is
	 * matched literally rather than treated as any waypoint.
	 */
	@Override
	public int getExportedWaypointVideosCount(int tripId, int waypointId, String exportAccount) {
		Cursor cursor = null;
		try {
			cursor = this.contentResolver.query(ContentProviderBase.MediaExportMetadata.PICTURE_EXPORT_COUNT_URI,
												null,
				                                "TripId=? AND " + 
												"WaypointId=? AND " + 
				                                "ExportAccount=? AND " +
												"ExportedTo=? AND " + 
				                                "UploadType='VIDEO'",
				                                new String[] {String.valueOf(tripId), String.valueOf(waypointId), 
															  exportAccount, ExportType.FACEBOOK.toString()},
				                                null);
			if (cursor.moveToFirst()) {
				return cursor.getInt(0);
			}			
		} finally {
			this.releaseCursor(cursor);
		}
		
		return 0;	
	}

}
