/*
 * Turns the current row of an Android Cursor into journal model objects, with one static mapper
 * for each entity: trips, statistics, waypoints, tracks, pictures, notes, media exports and
 * contacts. Each mapper looks up columns by name, so the query that built the cursor must project
 * every column that mapper reads. The mappers share a few conventions. An epoch-millisecond time
 * of 0 becomes a null Date. A nullable column is copied only when it is non-null, so otherwise the
 * model keeps its own default. An Accuracy of -1 means no LocationData is attached. Enum columns
 * hold the constant's name. The caller positions the cursor and closes it; no mapper here moves or
 * closes it.
 */
package com.fenlatro.mobile.tripjournal.persistence.sql;

import android.database.Cursor;

import com.fenlatro.mobile.tripjournal.emailexport.contacts.ContactType;
import com.fenlatro.mobile.tripjournal.exporter.ExportType;
import com.fenlatro.mobile.tripjournal.model.Contact;
import com.fenlatro.mobile.tripjournal.model.LocationData;
import com.fenlatro.mobile.tripjournal.model.MediaExport;
import com.fenlatro.mobile.tripjournal.model.Note;
import com.fenlatro.mobile.tripjournal.model.Picture;
import com.fenlatro.mobile.tripjournal.model.Track;
import com.fenlatro.mobile.tripjournal.model.Trip;
import com.fenlatro.mobile.tripjournal.model.TripStatistics;
import com.fenlatro.mobile.tripjournal.model.Waypoint;
import com.fenlatro.mobile.tripjournal.trip.TripImportStatus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ObjectMapper {
	
	/**
	 * The pattern gives 24-hour timestamps to the second, formatted with the default locale and
	 * time zone.
	 */
	public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	@SuppressWarnings("unused")
	private static final String TAG = "ObjectMapper";
	
	/**
	 * Reads only the cursor's current row; the caller must already have moved the cursor onto a
	 * valid row.
	 */
	public static Trip mapTrip(Cursor c) {
		Trip t = new Trip();
		t.setId(c.getInt(c.getColumnIndex("_id")));
		t.setName(c.getString(c.getColumnIndex("Name")));
		t.setDefaultPictureCounter(c.getInt(c.getColumnIndex("DefaultPictureNameCounter")));
		t.setDefaultVideoCounter(c.getInt(c.getColumnIndex("DefaultVideoNameCounter")));
		
		// Dates are stored as epoch milliseconds, and 0 means "not set": a stored 0 yields a null
		// start date, while 1500 yields a Date 1.5 seconds after the epoch.
		long startDate = c.getLong(c.getColumnIndex("StartDate"));
        if(startDate != 0) {
        	t.setStartDate(new Date(startDate));
        } else {
        	t.setStartDate(null);
        }
        
        long endDate = c.getLong(c.getColumnIndex("EndDate"));
        if(endDate != 0) {
        	t.setEndDate(new Date(endDate));
        } else {
        	t.setEndDate(null);
        }
        
        // These optional columns are applied only when non-null, so a NULL leaves whatever value
        // Trip sets by default.
        if(!c.isNull(c.getColumnIndex("State"))) {
			t.setState(c.getInt(c.getColumnIndex("State")));
		} 
        if(!c.isNull(c.getColumnIndex("DefaultPictureThumbMagic"))) {
			t.setDefaultPictureThumbMagic(c.getInt(c.getColumnIndex("DefaultPictureThumbMagic")));
		} 
        if(!c.isNull(c.getColumnIndex("DefaultWaypointNameCounter"))) {
			t.setDefaultWaypointCounter(c.getInt(c.getColumnIndex("DefaultWaypointNameCounter")));
		} 
        if(!c.isNull(c.getColumnIndex("DefaultNoteNameCounter"))) {
			t.setDefaultNoteCounter(c.getInt(c.getColumnIndex("DefaultNoteNameCounter")));
		} 
		// The counts are read without a null check, so the query must always supply both columns.
		t.setNumberOfPictures(c.getInt(c.getColumnIndex("PicturesNumber")));
		t.setNumberOfWaypoints(c.getInt(c.getColumnIndex("WaypointsNumber")));
		
		if(!c.isNull(c.getColumnIndex("DefaultPicturePosition"))) {
			t.setDefaultPicturePosition(c.getInt(c.getColumnIndex("DefaultPicturePosition")));
		} 
		
		// The status is stored as the enum constant's name, and valueOf throws
		// IllegalArgumentException on any text that matches no constant.
		if(!c.isNull(c.getColumnIndex("ImportStatus"))) {
			String value = c.getString(c.getColumnIndex("ImportStatus"));
			t.setImportStatus(TripImportStatus.valueOf(value));
		} 
		return t;
	}
	
	public static TripStatistics mapTripStatistics(Cursor c) {
		TripStatistics stats = new TripStatistics();
		stats.setId(c.getInt(c.getColumnIndex("_id")));
		stats.setTripId(c.getInt(c.getColumnIndex("TripId")));
        
        // These counts are read as text and parsed. The stored text must be a plain integer such
        // as "3"; "3.0" or a NULL (getString gives null) makes Integer.valueOf throw
        // NumberFormatException.
        stats.setLastSegment(Integer.valueOf((c.getString(c.getColumnIndex("LastSegment")))));
        stats.setTrackCount(Integer.valueOf((c.getString(c.getColumnIndex("TrackCount")))));
       
        // The remaining statistics are optional and are parsed only when non-null. Double.valueOf
        // accepts both "12" and "12.5".
        if(!c.isNull(c.getColumnIndex("AutoRouteTime"))) {
        	stats.setAutoRouteTime(Long.valueOf(c.getString(c.getColumnIndex("AutoRouteTime"))));
        }
        if(!c.isNull(c.getColumnIndex("AutoRouteDistance"))) {
        	stats.setAutoRouteDistance(Double.valueOf(c.getString(c.getColumnIndex("AutoRouteDistance"))));
        }
        if(!c.isNull(c.getColumnIndex("Distance"))) {
        	stats.setDistance(Double.valueOf(c.getString(c.getColumnIndex("Distance"))));
        }
        if(!c.isNull(c.getColumnIndex("DistanceDown"))) {
        	stats.setDistanceDown(Double.valueOf(c.getString(c.getColumnIndex("DistanceDown"))));
        }
        if(!c.isNull(c.getColumnIndex("DistanceUp"))) {
        	stats.setDistanceUp(Double.valueOf(c.getString(c.getColumnIndex("DistanceUp"))));
        }
        // Altitudes are parsed as Float, unlike the distances, which are parsed as Double.
        if(!c.isNull(c.getColumnIndex("MinAltitude"))) {
        	stats.setMinAltitude(Float.valueOf(c.getString(c.getColumnIndex("MinAltitude"))));
        }
        if(!c.isNull(c.getColumnIndex("MaxAltitude"))) {
        	stats.setMaxAltitude(Float.valueOf(c.getString(c.getColumnIndex("MaxAltitude"))));
        }
		return stats;
	}
	
	public static Waypoint mapWaypoint(Cursor c) {
		// The waypoint is built from its TripId; every other field is set afterwards.
		Waypoint wp = new Waypoint(c.getInt(c.getColumnIndex("TripId")));
		wp.setId(c.getInt(c.getColumnIndex("_id")));
		wp.setName(c.getString(c.getColumnIndex("Name")));
		wp.setDefaultPictureCounter(c.getInt(c.getColumnIndex("DefaultPictureNameCounter")));
		wp.setDefaultNoteCounter(c.getInt(c.getColumnIndex("DefaultNoteNameCounter")));
		wp.setZoomLevel(c.getInt(c.getColumnIndex("ZoomLevel")));
		// TrackType is stored by constant name; an unknown or NULL name makes valueOf throw.
		wp.setTrackType(Track.TrackType.valueOf(c.getString(c.getColumnIndex("TrackType"))));
		long created = c.getLong(c.getColumnIndex("Created"));
        if(created != 0) {
        	wp.setCreated(new Date(created));
        } else {
        	wp.setCreated(null);
        }
        // Only the value 1 means current. Any other non-null value sets false, and NULL leaves the
        // default unchanged.
        if(!c.isNull(c.getColumnIndex("Current"))) {
	        int current = c.getInt(c.getColumnIndex("Current"));
	        wp.setCurrent(current == 1 ? true : false);
        }
        
        // These upper-case column names must match the aliases that the waypoint query projects.
        wp.setNumberOfPictures(c.getInt(c.getColumnIndex("PICTURE_NUMBER")));
    	wp.setNumberOfNotes(c.getInt(c.getColumnIndex("NOTE_NUMBER")));
        
		// an accuracy of -1 marks a row without location
		int intVal = c.getInt(c.getColumnIndex("Accuracy"));
		if(intVal != -1) {
			// The location is attached to the waypoint first and then filled in through the same
			// reference. The int variable is reused for each coordinate read.
			LocationData loc = new LocationData();
			wp.setLocation(loc, true);
			loc.setAccuracy(intVal);
			intVal = c.getInt(c.getColumnIndex("Latitude"));
	        loc.setGeoLatitude(intVal);
			intVal = c.getInt(c.getColumnIndex("Longitude"));
	        loc.setGeoLongitude(intVal);
	        intVal = c.getInt(c.getColumnIndex("Altitude"));
	        loc.setGeoAltitude(intVal);
	        // Of the mappers here, only waypoints copy the city, street and country columns.
	        loc.setCity(c.getString(c.getColumnIndex("CITY")));
	        loc.setStreet(c.getString(c.getColumnIndex("STREET")));
	        loc.setCountry(c.getString(c.getColumnIndex("COUNTRY")));

	        // A NULL signal type is skipped, so LocationData keeps its own default.
	        String val = c.getString(c.getColumnIndex("SignalType"));
	        if(val != null) {
	        	loc.setSignalType(val);
	        }
		}
		
		// The optional thumbnail and picture-position columns follow the same rule: NULL keeps the
		// default.
		if(!c.isNull(c.getColumnIndex("DefaultPictureThumbMagic"))) {
			wp.setDefaultPictureThumbMagic(c.getInt(c.getColumnIndex("DefaultPictureThumbMagic")));
		} 
		wp.setSegmentId(c.getInt(c.getColumnIndex("SegmentId")));
		
		if(!c.isNull(c.getColumnIndex("DefaultPicturePosition"))) {
			wp.setDefaultPicturePosition(c.getInt(c.getColumnIndex("DefaultPicturePosition")));
		}
		
		return wp;
	}
	
	/**
	 * Decodes a track row. The location handling matches mapWaypoint, but no address fields are
	 * read.
	 */
	public static Track mapTrack(Cursor c) {
		Track t = new Track();
		t.setId(c.getInt(c.getColumnIndex("_id")));
		t.setTripId(c.getInt(c.getColumnIndex("TripId")));
		t.setSegmentId(c.getInt(c.getColumnIndex("SegmentId")));
		t.setName(c.getString(c.getColumnIndex("Name")));
		t.setZoomLevel(c.getInt(c.getColumnIndex("ZoomLevel")));
		// The segment-border flag is passed on as the raw int, not converted to a boolean.
		t.setIsSegmentBoundary(c.getInt(c.getColumnIndex("IsSegmentBorder")));
		t.setTrackType(Track.TrackType.valueOf(c.getString(c.getColumnIndex("TrackType"))));
		long created = c.getLong(c.getColumnIndex("Created"));
        if(created != 0) {
        	t.setCreated(new Date(created));
        } else {
        	t.setCreated(null);
        }
		// An accuracy of -1 again means no location. Any other value, including 0, attaches a
		// LocationData.
		int intVal = c.getInt(c.getColumnIndex("Accuracy"));
		if(intVal != -1) {
			LocationData loc = new LocationData();
			t.setLocation(loc, true);
			loc.setAccuracy(intVal);
			intVal = c.getInt(c.getColumnIndex("Latitude"));
	        loc.setGeoLatitude(intVal);
			intVal = c.getInt(c.getColumnIndex("Longitude"));
	        loc.setGeoLongitude(intVal);
	        intVal = c.getInt(c.getColumnIndex("Altitude"));
	        loc.setGeoAltitude(intVal);
	        String val = c.getString(c.getColumnIndex("SignalType"));
	        if(val != null) {
	        	loc.setSignalType(val);
	        }
		}
		return t;
	}
	
	/**
	 * When mapData is false, the thumbnail blob is never read, which keeps the row light for list
	 * queries.
	 */
	public static Picture mapPicture(Cursor c, boolean mapData) {
		Picture p = new Picture();
		p.setId(c.getInt(c.getColumnIndex("_id")));
		p.setName(c.getString(c.getColumnIndex("Name")));
		p.setZoomLevel(c.getInt(c.getColumnIndex("ZoomLevel")));
		// The capture time is epoch milliseconds; 0 yields a null created date.
		long date = c.getLong(c.getColumnIndex("datetaken"));
        if(date != 0) {
        	p.setCreated(new Date(date));
        } else {
        	p.setCreated(null);
        }
		p.setComment(c.getString(c.getColumnIndex("Comments")));
		p.setTripId(c.getInt(c.getColumnIndex("TripId")));
		// The blob is read only when it is requested and the column is in the projection, since
		// getColumnIndex returns -1 for an absent column. A query without ThumbData therefore
		// still maps with mapData set to true.
		if(mapData && (c.getColumnIndex("ThumbData") >= 0)) {
			p.setData(c.getBlob(c.getColumnIndex("ThumbData")));
		}
		p.setMiniThumbMagic(c.getInt(c.getColumnIndex("mini_thumb_magic")));
		p.setOrientation(c.getInt(c.getColumnIndex("orientation")));
		p.setWidth(c.getInt(c.getColumnIndex("WIDTH")));
		p.setHeight(c.getInt(c.getColumnIndex("HEIGHT")));
		p.setSegmentId(c.getInt(c.getColumnIndex("SegmentId")));
		p.setTrackType(Track.TrackType.valueOf(c.getString(c.getColumnIndex("TrackType"))));
		// The nullable links and position are copied only when present.
		if(!c.isNull(c.getColumnIndex("FullSizeId"))) {
			p.setFullSizeId(c.getInt(c.getColumnIndex("FullSizeId")));
		} 
		
		if(!c.isNull(c.getColumnIndex("PositionInTrip"))) {
			p.setPosition(c.getInt(c.getColumnIndex("PositionInTrip")));
		} 
		
		if(!c.isNull(c.getColumnIndex("WaypointId"))) {
			p.setWaypointId(c.getInt(c.getColumnIndex("WaypointId")));
		} 
		// The flags are stored as integers: only exactly 1 gives true, any other non-null value
		// gives false, and NULL leaves the default.
		if(!c.isNull(c.getColumnIndex("DefaultForWaypoint"))) {
			p.setDefaultForWaypoint(c.getInt(c.getColumnIndex("DefaultForWaypoint")) == 1);
		} 
		if(!c.isNull(c.getColumnIndex("DefaultForTrip"))) {
			p.setDefaultForTrip(c.getInt(c.getColumnIndex("DefaultForTrip")) == 1);
		} 
		if(!c.isNull(c.getColumnIndex("IsVideo"))) {
			p.setVideo(c.getInt(c.getColumnIndex("IsVideo")) == 1);
		} 
		if(!c.isNull(c.getColumnIndex("StoreInFile"))) {
			p.setStoreThumbInFile(c.getInt(c.getColumnIndex("StoreInFile")) == 1);
		} 
		p.setThumbFile(c.getString(c.getColumnIndex("ThumbFile")));
		// The location is decoded the same way as in mapTrack: -1 accuracy means none, and a NULL
		// signal type is skipped.
		int intVal = c.getInt(c.getColumnIndex("Accuracy"));
		if(intVal != -1) {
			LocationData loc = new LocationData();
			p.setLocation(loc, true);
			loc.setAccuracy(intVal);
			intVal = c.getInt(c.getColumnIndex("Latitude"));
	        loc.setGeoLatitude(intVal);
			intVal = c.getInt(c.getColumnIndex("Longitude"));
	        loc.setGeoLongitude(intVal);
	        intVal = c.getInt(c.getColumnIndex("Altitude"));
	        loc.setGeoAltitude(intVal);
	        String val = c.getString(c.getColumnIndex("SignalType"));
	        if(val != null) {
	        	loc.setSignalType(val);
	        }
		}
		return p;
	}
	
	/**
	 * Decodes a note row. Unlike the picture mapper, WaypointId is read without a null check.
	 */
	public static Note mapNote(Cursor c) {
		Note n = new Note();
		n.setId(c.getInt(c.getColumnIndex("_id")));
		// A stored 0 yields a null created date.
		long date = c.getLong(c.getColumnIndex("Created"));
        if(date != 0) {
        	n.setCreated(new Date(date));
        } else {
        	n.setCreated(null);
        }
		n.setTripId(c.getInt(c.getColumnIndex("TripId")));
		n.setWaypointId(c.getInt(c.getColumnIndex("WaypointId")));
		n.setText(c.getString(c.getColumnIndex("Text")));
		// The image blob is copied directly into the note; a NULL column gives whatever getBlob
		// returns for it.
		n.setImage(c.getBlob(c.getColumnIndex("Image")));
		return n;
	}
	
	public static MediaExport mapMediaExport(Cursor c) {
		MediaExport mediaExport = new MediaExport();
		mediaExport.setId(c.getInt(c.getColumnIndex("_id")));
		mediaExport.setPictureId(c.getInt(c.getColumnIndex("PictureId")));
		mediaExport.setTripId(c.getInt(c.getColumnIndex("TripId")));
		mediaExport.setWaypointId(c.getInt(c.getColumnIndex("WaypointId")));
		// Only exactly 1 marks the export as the waypoint default.
		mediaExport.setDefaultForWaypoint(c.getInt(c.getColumnIndex("DefaultForWaypoint")) == 1);
		                  
		String value = c.getString(c.getColumnIndex("ExportedTo"));
		// The export target is stored as an ExportType constant name; text matching no constant
		// makes valueOf throw IllegalArgumentException.
		mediaExport.setExportedTo(ExportType.valueOf(value));
		mediaExport.setAdditionalInformation(c.getString(c.getColumnIndex("AdditionalInformation")));
		mediaExport.setExportAccount(c.getString(c.getColumnIndex("ExportAccount")));
		mediaExport.setUploadType(c.getString(c.getColumnIndex("UploadType")));
		mediaExport.setPrivacy(c.getInt(c.getColumnIndex("Privacy")));
		mediaExport.setItemName(c.getString(c.getColumnIndex("ItemName")));
		return mediaExport;
	}
	
	public static Contact mapContact(Cursor c) {
		Contact contact = new Contact();
		contact.setId(c.getInt(c.getColumnIndex("_id")));
		contact.setFirstName(c.getString(c.getColumnIndex("FirstName")));
		contact.setLastName(c.getString(c.getColumnIndex("LastName")));
		contact.setEmail(c.getString(c.getColumnIndex("Email")));
		// The contact type is stored as a ContactType constant name.
		contact.setType(ContactType.valueOf(c.getString(c.getColumnIndex("Type"))));
	
		// TripIds must not be NULL, because createIdsList calls equals on the string and would
		// throw NullPointerException.
		contact.setTripIds(createIdsList(c.getString(c.getColumnIndex("TripIds"))));
		contact.setDisplayName(c.getString(c.getColumnIndex("DisplayName")));
		
		contact.setContactPhoneId(c.getInt(c.getColumnIndex("ContactPhoneId")));
		return contact;
	}
	
	// parses a "|"-separated list of ids
	private static List<Integer> createIdsList(String tripIds) {
		List<Integer> idsList;
		// An empty string maps straight to an empty list.
		if(tripIds.equals("")) {
			idsList = new ArrayList<Integer>();
		} else {
			// split takes a regular expression, so the pipe must be escaped. Trailing empty pieces
			// are dropped: "3|7|" becomes ["3","7"].
			String[] ids = tripIds.split("\\|");
			
			
			idsList = new ArrayList<Integer>();
			// A string made only of separators, such as "||", splits into a zero-length array and
			// leaves the list empty.
			if(ids.length > 0) {
				for(String s : ids) {
					// Empty pieces from leading or doubled separators are skipped: "|3||7" yields
					// [3, 7]. Any other non-numeric piece, including one with spaces such as " 3",
					// makes Integer.valueOf throw NumberFormatException.
					if(!s.equals("")) {
						idsList.add(Integer.valueOf(s));
					}
				}
			}
		}
		
		// A new list is built on each call, and it is never null.
		return idsList;
	}
}
