/*
 * Defines the SQLite schema, content URIs and column names shared by the app's content providers,
 * and holds the one database helper they all use. Nested metadata classes contain only constants:
 * a content URI per table built from its own authority, plus MIME types, sort orders and column
 * names that DatabaseManager concatenates into its CREATE, ALTER and INDEX statements. The first
 * provider whose onCreate runs stores a static DatabaseManager in dbManager, and getDBManager and
 * fixDb read that field afterwards, so before then fixDb only logs an error. DatabaseManager
 * builds the whole version-54 schema on a new file and moves older files forward through
 * version-gated steps in onUpgrade.
 */
package com.fenlatro.mobile.tripjournal.persistence.sql;

import android.content.ContentProvider;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;

import com.fenlatro.mobile.tripjournal.TripJournalApplication;
import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.trip.TripImportStatus;

/**
 * Abstract, so each concrete provider supplies ContentProvider's query, insert, update, delete and
 * getType, while every subclass inherits the same static schema constants and the shared dbManager
 * field.
 */
public abstract class ContentProviderBase extends ContentProvider {

    /**
     * Log tag passed to LoggingUtil by fixDb and by every upgrade step in onUpgrade.
     */
    public static final String TAG = "ContentProviderBase";

    // Content provider authorities
    public static final String WAY_AUTHORITY = "com.fenlatro.provider.lite.Waypoint";
    public static final String TRACK_ROUTE_AUTHORITY = "com.fenlatro.provider.lite.TrackRoute";
    public static final String PIC_AUTHORITY = "com.fenlatro.provider.lite.Picture";
    public static final String NOTE_AUTHORITY = "com.fenlatro.provider.lite.Note";
    /**
     * Authority of the Trip table's URIs; it has no table prefix, unlike the other authority
     * constants.
     */
    public static final String AUTHORITY = "com.fenlatro.provider.lite.Trip";
    public static final String SETTINGS_AUTHORITY = "com.fenlatro.provider.lite.Settings";
    public static final String PICTURE_EXPORT_AUTHORITY = "com.fenlatro.provider.lite.PictureExport";
    public static final String STATISTICS_AUTHORITY = "com.fenlatro.provider.lite.TripStatistics";
    public static final String CONTACT_AUTHORITY = "com.fenlatro.provider.lite.Contact";

    /**
     * Stored as the SQLite file's version and compared against it when the helper opens the file.
     * If this is raised without adding a matching "oldVersion < N" step to onUpgrade, an existing
     * file at 54 runs no step, dbPresent stays false, and every table is dropped and recreated.
     */
    protected static final int DATABASE_VERSION = 54;
    /**
     * File name handed to SQLiteOpenHelper; fixDb and every provider work on this one file through
     * the shared dbManager.
     */
    protected static final String DATABASE_NAME = "tripjournal.db";

    /**
     * SQL names of the tables. SQLite compares identifiers case-insensitively, so "Trip" here is
     * the same table that the REFERENCES TRIP (_ID) clauses in onCreate point at.
     */
    protected static final String TRIP_TABLE = "Trip";
    protected static final String TRACK_ROUTE_TABLE = "TrackRoute";
    /**
     * Same column set as TrackRoute; created by onCreate for new files and by upgrade step 42 for
     * older ones.
     */
    protected static final String TEMP_TRACK_ROUTE_TABLE = "TempTrackRoute";
    protected static final String WAYPOINT_TABLE = "Waypoint";
    /**
     * Holds photos and videos, told apart by the IsVideo column; upgrade step 35 renames the older
     * Picture table to this name.
     */
    protected static final String PICTURE_TABLE = "Media";
    protected static final String NOTE_TABLE = "Note";
    protected static final String APP_SETTINGS_TABLE = "Settings";
    /**
     * Upgrade step 36 renames the older PictureExport table to this name.
     */
    protected static final String PICTURE_EXPORT_TABLE = "MediaExport";
    protected static final String STATISTICS_TABLE = "TripStatistics";
    /**
     * Created by onCreate for new files and by upgrade step 50 for older ones.
     */
    protected static final String CONTACT_TABLE = "Contact";
    /**
     * Despite the _TABLE suffix this names a view, created in onCreate and dropped and recreated
     * at upgrade step 50; it is a UNION ALL of three tables, so rows are read through it, not
     * written.
     */
    protected static final String COMPLETE_TRACK_ROUTE_TABLE = "TrackRoute_VIEW";

    //url to triptable
    public static final class TripMetadata implements BaseColumns {

        /**
         * Android's cursor MIME convention: the dir type describes a result of many trips, the
         * item type a single trip row.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.trip";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.trip";

        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://"
            + AUTHORITY + "/trip");

        /**
         * Shares AUTHORITY with CONTENT_URI and differs only in its last path segment.
         */
        public static final Uri TRIP_COUNT_URI = Uri.parse("content://"
            + AUTHORITY + "/tripcount");

        public static final Uri TRIP_NAMES_URI = Uri.parse("content://"
            + AUTHORITY + "/tripnames");

        /**
         * Sort order ascending by start date
         */
        public static final String DEFAULT_SORT_ORDER = "StartDate ASC";
        /* table Trip's columns */
        public static final String NAME = "Name";
        /**
         * The four name counters are INTEGER columns of Trip; step 34 adds the video counter to
         * older files with a default of 0.
         */
        public static final String DEFAULT_PICTURE_COUNTER = "DefaultPictureNameCounter";
        public static final String DEFAULT_VIDEO_COUNTER = "DefaultVideoNameCounter";
        public static final String DEFAULT_WAYPOINT_COUNTER = "DefaultWaypointNameCounter";
        public static final String DEFAULT_NOTE_COUNTER = "DefaultNoteNameCounter";
        /**
         * Also the column DEFAULT_SORT_ORDER sorts on; stored as INTEGER like END_DATE.
         */
        public static final String START_DATE = "StartDate";
        public static final String END_DATE = "EndDate";
        public static final String NUMBER_OF_PICTURES = "PicturesNumber";
        public static final String Picture = "WaypointsNumber";
        public static final String NUMBER_OF_WAYPOINTS = "WaypointsNumber";
        /**
         * DEFAULT_PICTURE_POSITION and DEFAULT_PICTURE_THUMB_MAGIC are plain INTEGER columns of
         * Trip; Waypoint has columns with the same two names.
         */
        public static final String DEFAULT_PICTURE_POSITION = "DefaultPicturePosition";
        public static final String DEFAULT_PICTURE_THUMB_MAGIC = "DefaultPictureThumbMagic";
        /**
         * Stored as INTEGER; the values written to it are set by code outside this class.
         */
        public static final String STATE = "State";
        /**
         * TEXT column whose SQL default is whatever TripImportStatus.NATIVE yields when
         * concatenated into the DDL; onCreate and step 53 build that default the same way.
         */
        public static final String IMPORT_STATUS = "ImportStatus";

        // This class cannot be instantiated
        private TripMetadata() {}
    }

    /**
     * Column names here serve three places: the TrackRoute table, the TempTrackRoute table, and
     * the first select of the combined track view.
     */
    public static final class TrackRouteMetadata implements BaseColumns {

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.trackroute";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.trip.trackroute";

        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://"
            + TRACK_ROUTE_AUTHORITY + "/tracking");
        /**
         * All the track URIs below share TRACK_ROUTE_AUTHORITY and differ only by their last path
         * segment.
         */
        public static final Uri TRACK_COUNT_URI = Uri.parse("content://"
            + TRACK_ROUTE_AUTHORITY + "/trackcount");
        public static final Uri COMPLETE_TRACK_URI = Uri.parse("content://"
            + TRACK_ROUTE_AUTHORITY + "/completetrack");
        public static final Uri COMPLETE_TEMP_TRACK_URI = Uri.parse("content://"
            + TRACK_ROUTE_AUTHORITY + "/completetracktemp");
        public static final Uri COMPLETE_NEIGHBOR_TRACK_URI = Uri.parse("content://"
            + TRACK_ROUTE_AUTHORITY + "/completetrackneighbor");

        /**
         * Sort order ascending by id
         */
        public static final String DEFAULT_SORT_ORDER = "_Id ASC";
        /* table TrackRoute's columns */
        public static final String TRIP_ID = "TripId";
        /**
         * SEGMENT_ID has the same column name in TrackRoute, Waypoint and Media, which lets the
         * view line up the three selects.
         */
        public static final String SEGMENT_ID = "SegmentId";
        /**
         * The timestamp column is named "Created", the same name Waypoint uses for its creation
         * date; in the view this position also carries Media's datetaken.
         */
        public static final String TIMESTAMP = "Created";
        public static final String NAME = "Name";
        public static final String DESCRIPTION = "Description";
        /**
         * In the view only TrackRoute rows carry a real value here; waypoint and picture rows get
         * a literal 0.
         */
        public static final String IS_SEGMENT_BOUNDARY = "IsSegmentBorder";
        public static final String SIGNAL_TYPE = "SignalType";
        public static final String LATITUDE = "Latitude";
        public static final String LONGITUDE = "Longitude";
        public static final String ALTITUDE = "Altitude";
        public static final String ACCURACY = "Accuracy";
        public static final String ZOOM_LEVEL = "ZoomLevel";
        public static final String TRACK_TYPE = "TrackType";
        /**
         * These four constants and the two below name indexes, not columns; they go into CREATE
         * INDEX, DROP INDEX statements.
         */
        public static final String TRIP_ID_INDEX = "TrackRouteTripIdIndex";
        public static final String TEMP_TRIP_ID_INDEX = "TempTrackRouteTripIdIndex";
        public static final String TIMESTAMP_INDEX = "TimeStampIndex";
        public static final String TEMP_TIMESTAMP_INDEX = "TempTimeStampIndex";
        /**
         * ACCURACY_INDEX and ZOOM_LEVEL_INDEX are only named in upgrade step 51, which drops them.
         */
        public static final String ACCURACY_INDEX = "AccuracyIndex";
        public static final String ZOOM_LEVEL_INDEX = "ZoomLevelIndex";

        // This class cannot be instantiated
        private TrackRouteMetadata() {}
    }

    /**
     * Columns of the Waypoint table; TRIP is the trip's _ID stored as INTEGER.
     */
    public static final class WaypointMetadata implements BaseColumns {

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.waypoint";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.waypoint";

        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://"
            + WAY_AUTHORITY + "/waypoint");

        public static final Uri WAYPOINT_COUNT_URI = Uri.parse("content://"
            + WAY_AUTHORITY + "/waypointcount");

        public static final Uri WAYPOINT_NAMES_URI = Uri.parse("content://"
            + WAY_AUTHORITY + "/waypointnames");

        /**
         * Sort order ascending by id
         */
        public static final String DEFAULT_SORT_ORDER = "_Id ASC";
        /* table Waypoint's columns */
        public static final String TRIP = "TripId";
        public static final String SEGMENT_ID = "SegmentId";
        public static final String NAME = "Name";
        public static final String DEFAULT_PICTURE_COUNTER = "DefaultPictureNameCounter";
        public static final String DEFAULT_NOTE_COUNTER = "DefaultNoteNameCounter";
        public static final String CREATION_DATE = "Created";
        /**
         * INTEGER column "Current"; the values written to it come from code outside this class.
         */
        public static final String IS_CURRENT = "Current";
        /**
         * Waypoint's counts use "PICTURE_NUMBER" and "NOTE_NUMBER", different names from Trip's
         * "PicturesNumber", so the two tables' count constants are not interchangeable.
         */
        public static final String NUMBER_OF_PICTURES = "PICTURE_NUMBER";
        public static final String NUMBER_OF_NOTES = "NOTE_NUMBER";
        public static final String ACCURACY = "Accuracy";
        public static final String LATITUDE = "Latitude";
        public static final String LONGITUDE = "Longitude";
        public static final String ALTITUDE = "Altitude";
        public static final String SIGNAL_TYPE = "SignalType";
        public static final String DEFAULT_PICTURE_THUMB_MAGIC = "DefaultPictureThumbMagic";
        public static final String DEFAULT_PICTURE_POSITION = "DefaultPicturePosition";
        /**
         * Index name, not a column; created on the TripId column by onCreate and by upgrade step
         * 52.
         */
        public static final String TRIP_ID_INDEX = "WaypointTripIdIndex";
        public static final String ZOOM_LEVEL = "ZoomLevel";
        /**
         * STREET, CITY and COUNTRY are TEXT columns that upgrade step 29 adds to older files.
         */
        public static final String STREET = "STREET";
        public static final String CITY = "CITY";
        public static final String COUNTRY = "COUNTRY";
        /**
         * Same string as TrackRouteMetadata.TRACK_TYPE, which is the constant onCreate uses for
         * Waypoint's column; step 50 adds it to older files with default 'NOT_MANUAL'.
         */
        public static final String TRACK_TYPE = "TrackType";


        // This class cannot be instantiated
        private WaypointMetadata() {}
    }

    /**
     * Columns of the Media table, which stores photos and videos alike and also feeds the view for
     * rows whose WaypointId is negative.
     */
    public static final class PictureMetadata implements BaseColumns {

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.trip.picture";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.trip.picture";

        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://"
            + PIC_AUTHORITY + "/picture");

        /**
         * All picture URIs share PIC_AUTHORITY and differ only in their last path segment.
         */
        public static final Uri DEFAULT_PICTURE_CONTENT_URI = Uri.parse("content://"
            + PIC_AUTHORITY + "/picturedefault");

        public static final Uri PICTURES_MINITHUMB_URI = Uri.parse("content://"
            + PIC_AUTHORITY + "/picturesminithumb");

        public static final Uri NO_DATA_CONTENT_URI = Uri.parse("content://"
            + PIC_AUTHORITY + "/pictureswithoutcontent");

        public static final Uri PICTURE_COUNT_URI = Uri.parse("content://"
            + PIC_AUTHORITY + "/picturecount");

        /**
         * Sort order ascending by date taken
         */
        public static final String DEFAULT_SORT_ORDER = "DateTaken ASC";
        /* table Media's columns */
        public static final String TRIP_ID = "TripId";
        public static final String SEGMENT_ID = "SegmentId";
        /**
         * The view only picks up Media rows where this is below 0; rows with a zero or positive
         * waypoint id are left out of it.
         */
        public static final String WAYPOINT_ID = "WaypointId";
        /**
         * Lower-case column name; DEFAULT_SORT_ORDER's "DateTaken" still matches it because SQLite
         * identifiers are case-insensitive.
         */
        public static final String DATE_TAKEN = "datetaken";
        public static final String ACCURACY = "Accuracy";
        public static final String SIGNAL_TYPE = "SignalType";
        public static final String LATITUDE = "Latitude";
        public static final String LONGITUDE = "Longitude";
        public static final String ALTITUDE = "Altitude";
        /**
         * Stored as INTEGER; Trip and Waypoint keep a value of the same kind in their
         * DefaultPictureThumbMagic columns.
         */
        public static final String MINI_THUMB_MAGIC = "mini_thumb_magic";
        public static final String ORIENTATION = "orientation";
        public static final String NAME = "Name";
        public static final String COMMENTS = "Comments";
        /**
         * DEFAULT_FOR_WAYPOINT and DEFAULT_FOR_TRIP are INTEGER flags meant to hold the TRUE and
         * FALSE values declared below.
         */
        public static final String DEFAULT_FOR_WAYPOINT = "DefaultForWaypoint";
        public static final String DEFAULT_FOR_TRIP = "DefaultForTrip";
        public static final String POSITION_IN_TRIP = "PositionInTrip";
        /**
         * Index name, not a column; built on TripId by onCreate and by upgrade step 52.
         */
        public static final String TRIP_ID_INDEX = "MediaTripIdIndex";
        /**
         * Added by step 34 with default 0, so every media row that existed before then reads as a
         * photo.
         */
        public static final String IS_VIDEO = "IsVideo";
        public static final String FULL_SIZE_ID = "FullSizeId";
        public static final String ZOOM_LEVEL = "ZoomLevel";
        /**
         * BLOB column and the last one in onCreate's Media table.
         */
        public static final String THUMB_DATA = "ThumbData";
        public static final String WIDTH = "WIDTH";
        public static final String HEIGHT = "HEIGHT";
        /**
         * Added by step 33 with default 1, so rows from before that step read as stored in a file.
         */
        public static final String STORE_IN_FILE = "StoreInFile";
        public static final String THUMB_FILE = "ThumbFile";
        public static final String TRACK_TYPE = "TrackType";

        /**
         * SQLite has no boolean type, so flag columns such as IsVideo and StoreInFile hold these 1
         * and 0 integers.
         */
        public static final int TRUE = 1;
        public static final int FALSE = 0;

        // This class cannot be instantiated
        private PictureMetadata() {}
    }

    /**
     * Columns of the Note table; TRIP and WAYPOINT hold the owning rows' _ID values as INTEGER.
     */
    public static final class NoteMetadata implements BaseColumns {

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.note";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.note";

        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://"
            + NOTE_AUTHORITY + "/note");

        public static final Uri NOTE_COUNT_URI = Uri.parse("content://"
                + NOTE_AUTHORITY + "/notecount");

        /**
         * Sort order ascending by id
         */
        public static final String DEFAULT_SORT_ORDER = "_ID ASC";

        /* table Note's columns */
        public static final String TRIP = "TripId";
        public static final String WAYPOINT = "WaypointId";
        public static final String CREATION_DATE = "Created";
        public static final String TEXT = "Text";
        /**
         * BLOB column that step 54 adds to older files with default NULL, so notes from before
         * then have no image.
         */
        public static final String IMAGE = "Image";

        // This class cannot be instantiated
        private NoteMetadata() {
        }
    }

    /**
     * The Settings table holds a single row, _ID 1, inserted by onCreate; it has only an item MIME
     * type and no collection type.
     */
    public static final class AppSettingsMetadata implements BaseColumns {

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.trip.settings";

        // This class cannot be instantiated
        private AppSettingsMetadata() {
        }

        public static final Uri CONTENT_URI = Uri.parse("content://"
            + SETTINGS_AUTHORITY + "/settings");


        /* table Settings' columns */
        public static final String APP_NAME = "AppName";
        /**
         * Written as appVersion when the row is inserted in onCreate, and overwritten with the
         * current appVersion at the start of every onUpgrade.
         */
        public static final String APP_VERSION = "AppVersion";
        /**
         * ENCRYPTION_KEY, USERNAME, PASSWORD and SERVER_URL receive fixed initial strings from the
         * default row that onCreate inserts.
         */
        public static final String ENCRYPTION_KEY = "EncryptionKey";
        public static final String SERVER_URL = "ServerURL";
        public static final String USERNAME = "Username";
        public static final String PASSWORD = "UserPassword";
        /**
         * Starts at 0 in the default row.
         */
        public static final String DEFAULT_TRIP_COUNTER = "DefaultTripNameCounter";
    }

    /**
     * Columns of the MediaExport table; TRIP_ID, WAYPOINT_ID and PICTURE_ID hold other tables' _ID
     * values as INTEGER.
     */
    public static final class MediaExportMetadata implements BaseColumns {

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.pictureexport";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.pictureexport";

        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://"
            + PICTURE_EXPORT_AUTHORITY + "/pictureexport");

        public static final Uri PICTURE_EXPORT_COUNT_URI = Uri.parse("content://"
            + PICTURE_EXPORT_AUTHORITY + "/pictureexportcount");

        /**
         * Sort order ascending by id
         */
        public static final String DEFAULT_SORT_ORDER = "_Id ASC";
        /* table MediaExport's columns */
        public static final String TRIP_ID = "TripId";
        public static final String WAYPOINT_ID = "WaypointId";
        public static final String PICTURE_ID = "PictureId";
        public static final String DEFAULT_FOR_WAYPOINT = "DefaultForWaypoint";
        /* user related*/
        public static final String EXPORTED_TO = "ExportedTo";
        /**
         * The columns from here are added to older files step by step: EXPORT_ACCOUNT at 30,
         * UPLOAD_TYPE at 36 with default 'PHOTO', PRIVACY at 37 with default 0, ITEM_NAME at 38.
         */
        public static final String ADDITIONAL_INFORMATION = "AdditionalInformation";
        public static final String EXPORT_ACCOUNT = "ExportAccount";
        public static final String UPLOAD_TYPE = "UploadType";
        public static final String PRIVACY = "Privacy";
        public static final String ITEM_NAME = "ItemName";


        // This class cannot be instantiated
        private MediaExportMetadata() {}
    }

    /**
     * Columns of the TripStatistics table; LAST_SEGMENT and TRACK_COUNT are INTEGER, while the
     * distance, time and altitude columns are declared TEXT.
     */
    public static final class TripStatisticsMetadata implements BaseColumns {

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.tripstatistics";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.tripstatistics";

        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://"
            + STATISTICS_AUTHORITY + "/tripstatistics");


        /**
         * Sort order
         */
        public static final String DEFAULT_SORT_ORDER = "TripId ASC";

        /* table TripStatistics' columns */
        public static final String TRIP_ID = "TripId";
        public static final String LAST_SEGMENT = "LastSegment";
        public static final String TRACK_COUNT = "TrackCount";
        public static final String AUTO_ROUTE_TIME = "AutoRouteTime";
        public static final String AUTO_ROUTE_DISTANCE = "AutoRouteDistance";
        public static final String DISTANCE = "Distance";
        public static final String DISTANCE_UP = "DistanceUp";
        public static final String DISTANCE_DOWN = "DistanceDown";
        public static final String MIN_ALTITUDE = "MinAltitude";
        public static final String MAX_ALTITUDE = "MaxAltitude";


        // This class cannot be instantiated
        private TripStatisticsMetadata() {}
    }

    /**
     * Columns of the Contact table, which onCreate creates for new files and step 50 for older
     * ones; TYPE defaults to 'ADDRESS_BOOK'.
     */
    public static final class ContactMetadata implements BaseColumns {

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.contact";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.contact";

        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://"
            + CONTACT_AUTHORITY + "/contact");

        public static final Uri CONTACT_COUNT_URI = Uri.parse("content://"
                + CONTACT_AUTHORITY + "/contactcount");

        /**
         * Sort order ascending by id
         */
        public static final String DEFAULT_SORT_ORDER = "_Id ASC";
        /* table Contact's columns */
        public static final String FIRSTNAME = "FirstName";
        public static final String LASTNAME = "LastName";
        public static final String EMAIL = "Email";
        public static final String DISPLAY_NAME = "DisplayName";
        public static final String TYPE = "Type";
        /**
         * TEXT column; the table has no REFERENCES clause to Trip.
         */
        public static final String TRIP_IDS = "TripIds";
        public static final String CONTACT_PHONE_ID = "ContactPhoneId";


        // This class cannot be instantiated
        private ContactMetadata() {}
    }

    /**
     * Deals with the case when the user restores the tripjournal db from an older version,
     * which does not go through the normal update. Forces an upgrade when the db version differs.
     */
    public static void fixDb() {
        // dbManager is only set once a provider's onCreate has run; before that this method logs
        // and changes nothing.
        if (dbManager != null) {
            // Opening through the helper runs SQLiteOpenHelper's usual create or upgrade path, so
            // the check below sees the version as it stands after that.
            SQLiteDatabase db = dbManager.getWritableDatabase();
            if(db.getVersion() != DATABASE_VERSION){
                LoggingUtil.i(TAG, "Fixing a restored DB from version: " + db.getVersion() + " to " + DATABASE_VERSION);
                // Passes the file's own version as oldVersion, so only the gated steps above it
                // run; for example a file at 50 gets the APP_VERSION update and steps 51 to 54,
                // while a file above 54 runs no step and ends in the drop-and-recreate path.
                dbManager.onUpgrade(db ,db.getVersion(), DATABASE_VERSION);
                // Stamping the version keeps the next open from running onUpgrade again; without
                // it, the ALTER TABLE ADD COLUMN steps would run a second time against columns
                // that already exist.
                db.setVersion(DATABASE_VERSION);
            } else {
                LoggingUtil.i(TAG, "There is no need of forcing DB update");
            }
        } else {
            LoggingUtil.e(TAG, "DB manager has not been yet set!!!!");
        }
    }

    /**
     * A helper class to assist with opening, creating and managing the SQLite database that is used to
     * persist data.
     */
    public static class DatabaseManager extends SQLiteOpenHelper {

        /**
         * Set once in the constructor and written into Settings.AppVersion both by onCreate's
         * default row and by the first statement of onUpgrade.
         */
        private String appVersion;

        /**
         * Package-private, so instances come from this package; the provider onCreate below is
         * where the shared one is made.
         */
        DatabaseManager(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            // The stored value is "Full " followed by whatever TripJournalApplication reports as
            // the application version.
            appVersion = "Full " + TripJournalApplication.getApplicationVersion(context);
        }

        /**
         * Runs only on a file with no schema yet and builds the full version-54 layout in one
         * pass. The Trip Name column is UNIQUE ON CONFLICT FAIL, so inserting a second trip with
         * an existing name raises a constraint error. After the tables it creates the combined
         * track view (the same SQL as step 50) and inserts the single Settings row. Any column
         * added here needs a matching ALTER step in onUpgrade, or new and upgraded files end up
         * with different columns.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {

            //create trip table
            db.execSQL("CREATE TABLE " + TRIP_TABLE + " ("
                + TripMetadata._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + TripMetadata.NAME + " TEXT CONSTRAINT UN_TRIP_NAME UNIQUE ON CONFLICT FAIL,"
                + TripMetadata.DEFAULT_PICTURE_COUNTER + " INTEGER,"
                + TripMetadata.DEFAULT_WAYPOINT_COUNTER + " INTEGER,"
                + TripMetadata.DEFAULT_VIDEO_COUNTER + " INTEGER,"
                + TripMetadata.DEFAULT_NOTE_COUNTER + " INTEGER,"
                + TripMetadata.START_DATE + " INTEGER,"
                + TripMetadata.END_DATE + " INTEGER,"
                + TripMetadata.NUMBER_OF_PICTURES + " INTEGER,"
                + TripMetadata.NUMBER_OF_WAYPOINTS + " INTEGER,"
                + TripMetadata.DEFAULT_PICTURE_POSITION + " INTEGER,"
                + TripMetadata.DEFAULT_PICTURE_THUMB_MAGIC + " INTEGER,"
                + TripMetadata.STATE + " INTEGER,"
                + TripMetadata.IMPORT_STATUS + " TEXT DEFAULT " + TripImportStatus.NATIVE
                + ");"); //NOTE trip names are unique

            //create waypoint table
            db.execSQL("CREATE TABLE " + WAYPOINT_TABLE + " ("
                + WaypointMetadata._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + WaypointMetadata.TRIP + " INTEGER,"
                + WaypointMetadata.NAME + " TEXT,"
                + WaypointMetadata.DEFAULT_PICTURE_COUNTER + " INTEGER,"
                + WaypointMetadata.DEFAULT_NOTE_COUNTER + " INTEGER,"
                + WaypointMetadata.DEFAULT_PICTURE_THUMB_MAGIC + " INTEGER,"
                + WaypointMetadata.DEFAULT_PICTURE_POSITION + " INTEGER,"
                + WaypointMetadata.CREATION_DATE + " INTEGER,"
                + WaypointMetadata.IS_CURRENT + " INTEGER,"
                + WaypointMetadata.NUMBER_OF_PICTURES + " INTEGER,"
                + WaypointMetadata.NUMBER_OF_NOTES + " INTEGER,"
                + WaypointMetadata.SEGMENT_ID + " INTEGER,"
                + WaypointMetadata.ACCURACY + " INTEGER,"
                + WaypointMetadata.LATITUDE + " INTEGER,"
                + WaypointMetadata.LONGITUDE + " INTEGER,"
                + WaypointMetadata.ALTITUDE + " INTEGER,"
                + WaypointMetadata.ZOOM_LEVEL + " INTEGER,"
                + WaypointMetadata.SIGNAL_TYPE + " TEXT, "
                + WaypointMetadata.STREET +" TEXT,"
                + WaypointMetadata.CITY + " TEXT,"
                + WaypointMetadata.COUNTRY +" TEXT, "
                + TrackRouteMetadata.TRACK_TYPE + " TEXT "
                + ");");

            // The IMAGE BLOB column is part of a new Note table; older files only get it at
            // upgrade step 54.
            db.execSQL("CREATE TABLE " + NOTE_TABLE + " ("
                + NoteMetadata._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + NoteMetadata.TRIP + " INTEGER,"
                + NoteMetadata.WAYPOINT + " INTEGER,"
                + NoteMetadata.TEXT + " TEXT,"
                + NoteMetadata.CREATION_DATE + " INTEGER,"
                + NoteMetadata.IMAGE + " BLOB);");

            //create trackroute table
            db.execSQL("CREATE TABLE " + TRACK_ROUTE_TABLE + " ("
                + TrackRouteMetadata._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + TrackRouteMetadata.TRIP_ID + " INTEGER,"
                + TrackRouteMetadata.SEGMENT_ID + " INTEGER,"
                + TrackRouteMetadata.NAME + " TEXT,"
                + TrackRouteMetadata.TIMESTAMP + " INTEGER,"
                + TrackRouteMetadata.IS_SEGMENT_BOUNDARY + " INTEGER,"
                + TrackRouteMetadata.ACCURACY + " INTEGER,"
                + TrackRouteMetadata.SIGNAL_TYPE + " TEXT,"
                + TrackRouteMetadata.LATITUDE + " INTEGER,"
                + TrackRouteMetadata.LONGITUDE + " INTEGER,"
                + TrackRouteMetadata.ALTITUDE + " INTEGER,"
                + TrackRouteMetadata.TRACK_TYPE + " TEXT,"
                + TrackRouteMetadata.ZOOM_LEVEL + " INTEGER"
                + ");");
            // Indexes TrackRoute on its "Created" column, the TIMESTAMP constant.
            db.execSQL("CREATE INDEX [" + TrackRouteMetadata.TIMESTAMP_INDEX + "] ON [" + TRACK_ROUTE_TABLE + "] ([" + TrackRouteMetadata.TIMESTAMP + "]);");

            // Same statement as upgrade step 42. The column order differs slightly from
            // TrackRoute, with ZoomLevel before TrackType, which does not matter for inserts and
            // queries that name their columns.
            db.execSQL("CREATE TABLE " + TEMP_TRACK_ROUTE_TABLE + " ("
                    + TrackRouteMetadata._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + TrackRouteMetadata.TRIP_ID + " INTEGER,"
                    + TrackRouteMetadata.SEGMENT_ID + " INTEGER,"
                    + TrackRouteMetadata.NAME + " TEXT,"
                    + TrackRouteMetadata.TIMESTAMP + " INTEGER,"
                    + TrackRouteMetadata.IS_SEGMENT_BOUNDARY + " INTEGER,"
                    + TrackRouteMetadata.ACCURACY + " INTEGER,"
                    + TrackRouteMetadata.SIGNAL_TYPE + " TEXT,"
                    + TrackRouteMetadata.LATITUDE + " INTEGER,"
                    + TrackRouteMetadata.LONGITUDE + " INTEGER,"
                    + TrackRouteMetadata.ALTITUDE + " INTEGER,"
                    + TrackRouteMetadata.ZOOM_LEVEL + " INTEGER,"
                    + TrackRouteMetadata.TRACK_TYPE + " TEXT"
                    + ");");
            // Same index statement as upgrade step 42, so the temp table ends up with this index
            // on both paths.
            db.execSQL("CREATE INDEX [" + TrackRouteMetadata.TEMP_TIMESTAMP_INDEX + "] ON [" + TEMP_TRACK_ROUTE_TABLE + "] ([" + TrackRouteMetadata.TIMESTAMP + "]);");

            //create App Settings table and insert default settings
            db.execSQL("CREATE TABLE " + APP_SETTINGS_TABLE + " ("
                + AppSettingsMetadata._ID + " INTEGER PRIMARY KEY,"
                + AppSettingsMetadata.APP_NAME + " TEXT,"
                + AppSettingsMetadata.APP_VERSION + " TEXT,"
                + AppSettingsMetadata.ENCRYPTION_KEY + " TEXT,"
                + AppSettingsMetadata.SERVER_URL + " TEXT,"
                + AppSettingsMetadata.USERNAME + " TEXT,"
                + AppSettingsMetadata.PASSWORD + " TEXT,"
                + AppSettingsMetadata.DEFAULT_TRIP_COUNTER + " INTEGER"
                + ");");


            //create Picture table
            db.execSQL("CREATE TABLE " + PICTURE_TABLE + " ("
                + PictureMetadata._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + PictureMetadata.TRIP_ID + " INTEGER REFERENCES TRIP (_ID),"
                + PictureMetadata.WAYPOINT_ID + " INTEGER,"
                + PictureMetadata.NAME + " TEXT,"
                + PictureMetadata.COMMENTS + " TEXT,"
                + PictureMetadata.DATE_TAKEN + " INTEGER,"
                + PictureMetadata.MINI_THUMB_MAGIC + " INTEGER,"
                + PictureMetadata.ORIENTATION + " INTEGER,"
                + PictureMetadata.WIDTH + " INTEGER,"
                + PictureMetadata.HEIGHT + " INTEGER,"
                + PictureMetadata.POSITION_IN_TRIP + " INTEGER,"
                + PictureMetadata.DEFAULT_FOR_WAYPOINT + " INTEGER,"
                + PictureMetadata.IS_VIDEO + " INTEGER,"
                + PictureMetadata.DEFAULT_FOR_TRIP + " INTEGER,"
                + PictureMetadata.FULL_SIZE_ID + " INTEGER,"
                + PictureMetadata.LATITUDE + " INTEGER,"
                + PictureMetadata.LONGITUDE + " INTEGER,"
                + PictureMetadata.ALTITUDE + " INTEGER,"
                + PictureMetadata.ACCURACY + " INTEGER,"
                + PictureMetadata.ZOOM_LEVEL + " INTEGER,"
                + PictureMetadata.SIGNAL_TYPE + " TEXT,"
                + PictureMetadata.THUMB_FILE + " TEXT,"
                + PictureMetadata.STORE_IN_FILE + " INTEGER,"
                + PictureMetadata.SEGMENT_ID + " INTEGER,"
                + PictureMetadata.TRACK_TYPE + " TEXT,"
                + PictureMetadata.THUMB_DATA + " BLOB"
                + ");");


            //create MediaExport table
            db.execSQL("CREATE TABLE " + PICTURE_EXPORT_TABLE + " ("
                + MediaExportMetadata._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + MediaExportMetadata.TRIP_ID + " INTEGER REFERENCES TRIP (_ID),"
                + MediaExportMetadata.WAYPOINT_ID + " INTEGER,"
                + MediaExportMetadata.PICTURE_ID + " INTEGER,"
                + MediaExportMetadata.EXPORTED_TO + " TEXT,"
                + MediaExportMetadata.DEFAULT_FOR_WAYPOINT + " INTEGER,"
                + MediaExportMetadata.ADDITIONAL_INFORMATION + " TEXT,"
                + MediaExportMetadata.EXPORT_ACCOUNT + " TEXT,"
                + MediaExportMetadata.UPLOAD_TYPE + " TEXT,"
                + MediaExportMetadata.PRIVACY + " INTEGER,"
                + MediaExportMetadata.ITEM_NAME + " TEXT"
                + ");");


            //create Statistics table
            db.execSQL("CREATE TABLE " + STATISTICS_TABLE + " ("
                + TripStatisticsMetadata._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + TripStatisticsMetadata.TRIP_ID + " INTEGER REFERENCES TRIP (_ID),"
                + TripStatisticsMetadata.LAST_SEGMENT + " INTEGER,"
                + TripStatisticsMetadata.TRACK_COUNT + " INTEGER,"
                + TripStatisticsMetadata.AUTO_ROUTE_TIME + " TEXT,"
                + TripStatisticsMetadata.AUTO_ROUTE_DISTANCE + " TEXT,"
                + TripStatisticsMetadata.DISTANCE + " TEXT,"
                + TripStatisticsMetadata.DISTANCE_UP + " TEXT,"
                + TripStatisticsMetadata.DISTANCE_DOWN + " TEXT,"
                + TripStatisticsMetadata.MIN_ALTITUDE + " TEXT,"
                + TripStatisticsMetadata.MAX_ALTITUDE + " TEXT"
                + ");");

            //create Contacts table
            db.execSQL("CREATE TABLE " + CONTACT_TABLE + " ("
                    + ContactMetadata._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + ContactMetadata.FIRSTNAME + " TEXT,"
                    + ContactMetadata.LASTNAME + " TEXT,"
                    + ContactMetadata.EMAIL + " TEXT,"
                    + ContactMetadata.DISPLAY_NAME + " TEXT,"
                    + ContactMetadata.TYPE + " TEXT DEFAULT 'ADDRESS_BOOK',"
                    + ContactMetadata.TRIP_IDS + " TEXT,"
                    + ContactMetadata.CONTACT_PHONE_ID + " INTEGER"
                    + ");");

            //create tracking view
            db.execSQL("CREATE VIEW " + COMPLETE_TRACK_ROUTE_TABLE + " AS "
                    + "select "
                    + TrackRouteMetadata._ID + " + 1000000 " + TrackRouteMetadata._ID + ", "
                    + TrackRouteMetadata.TRIP_ID + ", "
                    + TrackRouteMetadata.SEGMENT_ID + " , "
                    + TrackRouteMetadata.NAME + ", "
                    + TrackRouteMetadata.TIMESTAMP + ", "
                    + TrackRouteMetadata.IS_SEGMENT_BOUNDARY + ", "
                    + TrackRouteMetadata.ACCURACY + ", "
                    + TrackRouteMetadata.SIGNAL_TYPE + ", "
                    + TrackRouteMetadata.LATITUDE + ", "
                    + TrackRouteMetadata.LONGITUDE + ", "
                    + TrackRouteMetadata.ALTITUDE + ", "
                    + TrackRouteMetadata.ZOOM_LEVEL + ", "
                    + TrackRouteMetadata.TRACK_TYPE + " "
                    + " from "
                    + TRACK_ROUTE_TABLE
                    + " union all "
                    + "select "
                    + WaypointMetadata._ID + " +2000000, "
                    + WaypointMetadata.TRIP + ", "
                    + WaypointMetadata.SEGMENT_ID + " ,  "
                    + WaypointMetadata.NAME + ", "
                    + WaypointMetadata.CREATION_DATE + ", "
                    + "0" + ", "
                    + WaypointMetadata.ACCURACY + ", "
                    + WaypointMetadata.SIGNAL_TYPE + ", "
                    + WaypointMetadata.LATITUDE + ", "
                    + WaypointMetadata.LONGITUDE + ", "
                    + WaypointMetadata.ALTITUDE + ", "
                    + WaypointMetadata.ZOOM_LEVEL + ", "
                    + WaypointMetadata.TRACK_TYPE + " "
                    + "from "
                    + WAYPOINT_TABLE
                    + " union all select "
                    + PictureMetadata._ID + " + 3000000, "
                    + PictureMetadata.TRIP_ID + ", "
                    + PictureMetadata.SEGMENT_ID + " , "
                    + PictureMetadata.NAME + ", "
                    + PictureMetadata.DATE_TAKEN + ", "
                    + "0" + ", "
                    + PictureMetadata.ACCURACY + ", "
                    + PictureMetadata.SIGNAL_TYPE + ", "
                    + PictureMetadata.LATITUDE + ", "
                    + PictureMetadata.LONGITUDE + ", "
                    + PictureMetadata.ALTITUDE + ", "
                    + PictureMetadata.ZOOM_LEVEL + ", "
                    + PictureMetadata.TRACK_TYPE + " "
                    + "from "
                    + PICTURE_TABLE
                    + " where " + PictureMetadata.WAYPOINT_ID + "<0"
            );//picture with wrong waypoint id

            //insert default App Settings
            db.execSQL("INSERT INTO " + APP_SETTINGS_TABLE + " ("
                + AppSettingsMetadata._ID
                + "," + AppSettingsMetadata.APP_NAME
                + "," + AppSettingsMetadata.DEFAULT_TRIP_COUNTER
                + "," + AppSettingsMetadata.APP_VERSION
                + "," + AppSettingsMetadata.ENCRYPTION_KEY
                + "," + AppSettingsMetadata.USERNAME
                + "," + AppSettingsMetadata.PASSWORD
                + "," + AppSettingsMetadata.SERVER_URL
                + ") VALUES (1"
                + ",'tripjournal.android'"
                + "," + 0
                + ", '" + appVersion + "'"
                + ", '79-16-21-57-71-78-50-76-10-70-62-48-22-29-56-25'"
                + ", '30-22-59-13-30-29-18-62-18'"
                + ", '51-32-75-75-27-94-77-30-78-38-64-70-39'"
                + ", '19-22-30-50-27-17-26-12-80-13-26-9-13-26-44-8-26-22-9-26-45-80-10-26-81-12-15-15-30-14-22-81-26-19-22-29-16-18-80-80-69-15-11-11-23'"
                + ")");

            // The four TripId indexes use the same names as upgrade step 52; CREATE INDEX without
            // IF NOT EXISTS fails on a name already present, so each path creates them exactly
            // once.
            db.execSQL("CREATE INDEX [" + TrackRouteMetadata.TRIP_ID_INDEX + "] ON [" + TRACK_ROUTE_TABLE + "] ([" + TrackRouteMetadata.TRIP_ID + "]);");
            db.execSQL("CREATE INDEX [" + TrackRouteMetadata.TEMP_TRIP_ID_INDEX + "] ON [" + TEMP_TRACK_ROUTE_TABLE + "] ([" + TrackRouteMetadata.TRIP_ID + "]);");
            db.execSQL("CREATE INDEX [" + WaypointMetadata.TRIP_ID_INDEX + "] ON [" + WAYPOINT_TABLE + "] ([" + WaypointMetadata.TRIP + "]);");
            db.execSQL("CREATE INDEX [" + PictureMetadata.TRIP_ID_INDEX + "] ON [" + PICTURE_TABLE + "] ([" + PictureMetadata.TRIP_ID + "]);");
        }

        /**
         * Steps are gated by "oldVersion < N" and run top to bottom, so a file at 36 runs 37, 38,
         * 42, 50, 51, 52, 53 and 54 in that order. The order matters: steps 30 to 34 use the
         * legacy table names Picture and PictureExport, which only become Media at 35 and
         * MediaExport at 36. dbPresent records whether any step ran; if none did, the fallback at
         * the end wipes the file and rebuilds it.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Runs first on every call, even when the fallback later drops Settings, in which case
            // onCreate inserts a fresh row carrying the same appVersion.
            db.execSQL("Update " + APP_SETTINGS_TABLE + " set " + AppSettingsMetadata.APP_VERSION + " = '" + appVersion + "'");
            // Set to true by every step that runs; it stays false only when oldVersion is 54 or
            // higher.
            boolean dbPresent = false;

            // Step 29 adds the three address columns to Waypoint; existing waypoints get NULL in
            // each.
            if (oldVersion < 29) {
                LoggingUtil.w(TAG, "Upgrading database from version " + oldVersion + " to 29");
                db.execSQL("ALTER TABLE " + WAYPOINT_TABLE + " ADD COLUMN " + WaypointMetadata.STREET + " TEXT");
                db.execSQL("ALTER TABLE " + WAYPOINT_TABLE + " ADD COLUMN " + WaypointMetadata.CITY + " TEXT");
                db.execSQL("ALTER TABLE " + WAYPOINT_TABLE + " ADD COLUMN " + WaypointMetadata.COUNTRY + " TEXT ");
                dbPresent = true;
            }

            // before version 35 the media tables were still named Picture and PictureExport
            if (oldVersion < 30) {
                LoggingUtil.w(TAG, "Upgrading database from version " + oldVersion + " to 30");
                // Uses the literal PictureExport name because that table keeps its old name until
                // step 36.
                db.execSQL("ALTER TABLE PictureExport ADD COLUMN " + MediaExportMetadata.EXPORT_ACCOUNT + " TEXT ");
                dbPresent = true;
            }

            if (oldVersion < 31) {
                LoggingUtil.w(TAG, "Upgrading database from version " + oldVersion + " to 31");
                // Steps 31 to 34 still address the table as Picture because it is renamed only at
                // step 35.
                db.execSQL("ALTER TABLE Picture ADD COLUMN " + PictureMetadata.HEIGHT + " Integer");
                db.execSQL("ALTER TABLE Picture ADD COLUMN " + PictureMetadata.WIDTH + " Integer");
                dbPresent = true;
            }

            if (oldVersion < 32) {
                LoggingUtil.w(TAG, "Upgrading database from version " + oldVersion + " to 32");
                db.execSQL("ALTER TABLE Picture ADD COLUMN " + PictureMetadata.SEGMENT_ID + " Integer");
                dbPresent = true;
            }

            if (oldVersion < 33) {
                LoggingUtil.w(TAG, "Upgrading database from version " + oldVersion + " to 33");
                // The default of 1 marks every existing media row as stored in a file.
                db.execSQL("ALTER TABLE Picture ADD COLUMN " + PictureMetadata.STORE_IN_FILE + " Integer DEFAULT 1");
                db.execSQL("ALTER TABLE Picture ADD COLUMN " + PictureMetadata.THUMB_FILE + " TEXT");
                dbPresent = true;
            }
            if (oldVersion < 34) {
                LoggingUtil.w(TAG, "Upgrading database from version " + oldVersion + " to 34");
                // IsVideo defaults to 0 for existing rows, and the new Trip video counter starts
                // at 0 for existing trips.
                db.execSQL("ALTER TABLE Picture ADD COLUMN " + PictureMetadata.IS_VIDEO + " Integer DEFAULT 0");
                db.execSQL("ALTER TABLE " + TRIP_TABLE + " ADD COLUMN " + TripMetadata.DEFAULT_VIDEO_COUNTER + " Integer DEFAULT 0");
                dbPresent = true;
            }
            if (oldVersion < 35) {
                LoggingUtil.w(TAG, "Upgrading database from version " + oldVersion + " to 35");
                // From this step on every statement uses PICTURE_TABLE, so any new step touching
                // media must go below it.
                db.execSQL("ALTER TABLE Picture RENAME TO " + PICTURE_TABLE);
                dbPresent = true;
            }
            if (oldVersion < 36) {
                LoggingUtil.w(TAG, "Upgrading database from version " + oldVersion + " to 36");
                // The column is added before the rename on the next line, and existing rows get
                // 'PHOTO' as their upload type.
                db.execSQL("ALTER TABLE PictureExport ADD COLUMN " + MediaExportMetadata.UPLOAD_TYPE + " TEXT DEFAULT 'PHOTO'");
                db.execSQL("ALTER TABLE PictureExport RENAME TO " + PICTURE_EXPORT_TABLE);
                dbPresent = true;
            }
            if (oldVersion < 37) {
                LoggingUtil.w(TAG, "Upgrading database from version " + oldVersion + " to 37");
                // Existing export rows get 0 in the new Privacy column.
                db.execSQL("ALTER TABLE " + PICTURE_EXPORT_TABLE + " ADD COLUMN " + MediaExportMetadata.PRIVACY + " INTEGER DEFAULT 0");
                dbPresent = true;
            }
            if (oldVersion < 38) {
                LoggingUtil.w(TAG, "Upgrading database from version " + oldVersion + " to 38");
                db.execSQL("ALTER TABLE " + PICTURE_EXPORT_TABLE + " ADD COLUMN " + MediaExportMetadata.ITEM_NAME + " TEXT");
                dbPresent = true;
            }
            // Every upgrade step from here down runs when the old version is below that step's
            // threshold. The drop-and-recreate fallback at the end is inside this block too.
            if (oldVersion != newVersion) {
                // No steps exist for 39 to 41, so a file at 39, 40 or 41 goes straight from here.
                if (oldVersion < 42) {
                    LoggingUtil.w(TAG, "Upgrading database from version " + oldVersion + " to 42");
                    // Same CREATE TABLE as in onCreate; files below 42 have no TempTrackRoute
                    // table yet.
                    db.execSQL("CREATE TABLE " + TEMP_TRACK_ROUTE_TABLE + " ("
                            + TrackRouteMetadata._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + TrackRouteMetadata.TRIP_ID + " INTEGER,"
                            + TrackRouteMetadata.SEGMENT_ID + " INTEGER,"
                            + TrackRouteMetadata.NAME + " TEXT,"
                            + TrackRouteMetadata.TIMESTAMP + " INTEGER,"
                            + TrackRouteMetadata.IS_SEGMENT_BOUNDARY + " INTEGER,"
                            + TrackRouteMetadata.ACCURACY + " INTEGER,"
                            + TrackRouteMetadata.SIGNAL_TYPE + " TEXT,"
                            + TrackRouteMetadata.LATITUDE + " INTEGER,"
                            + TrackRouteMetadata.LONGITUDE + " INTEGER,"
                            + TrackRouteMetadata.ALTITUDE + " INTEGER,"
                            + TrackRouteMetadata.ZOOM_LEVEL + " INTEGER,"
                            + TrackRouteMetadata.TRACK_TYPE + " TEXT"
                            + ");");
                    // Matches the temp timestamp index that onCreate builds.
                    db.execSQL("CREATE INDEX [" + TrackRouteMetadata.TEMP_TIMESTAMP_INDEX + "] ON [" + TEMP_TRACK_ROUTE_TABLE + "] ([" + TrackRouteMetadata.TIMESTAMP + "]);");
                }

                // Step 50 creates Contact, adds TrackType to Media, Waypoint and TrackRoute, then
                // rebuilds the view. The columns must exist before the view is recreated, because
                // each of its three selects reads TrackType.
                if(oldVersion < 50) {
                    LoggingUtil.w(TAG, "Upgrading database from version " + oldVersion + " to 50");
                    //create Contacts table
                    db.execSQL("CREATE TABLE " + CONTACT_TABLE + " ("
                            + ContactMetadata._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + ContactMetadata.FIRSTNAME + " TEXT,"
                            + ContactMetadata.LASTNAME + " TEXT,"
                            + ContactMetadata.EMAIL + " TEXT,"
                            + ContactMetadata.DISPLAY_NAME + " TEXT,"
                            + ContactMetadata.TYPE + " TEXT DEFAULT 'ADDRESS_BOOK',"
                            + ContactMetadata.TRIP_IDS + " TEXT,"
                            + ContactMetadata.CONTACT_PHONE_ID + " INTEGER"
                            + ");");

                    LoggingUtil.w(TAG, "Upgrading database from version "
                            + oldVersion + " to "
                            + newVersion);
                    // Existing rows in all three tables get 'NOT_MANUAL' as their TrackType.
                    db.execSQL("ALTER TABLE " + PICTURE_TABLE + " ADD COLUMN " + PictureMetadata.TRACK_TYPE + " TEXT DEFAULT 'NOT_MANUAL'");
                    db.execSQL("ALTER TABLE " + WAYPOINT_TABLE + " ADD COLUMN " + WaypointMetadata.TRACK_TYPE + " TEXT DEFAULT 'NOT_MANUAL'");

                    db.execSQL("ALTER TABLE " + TRACK_ROUTE_TABLE + " ADD COLUMN " + TrackRouteMetadata.TRACK_TYPE + " TEXT DEFAULT 'NOT_MANUAL'");

                    LoggingUtil.w(TAG, "Upgrading database from version "
                            + oldVersion + " to "
                            + newVersion);
                    // DROP VIEW without IF EXISTS, so this step expects the view to be present in
                    // the file it upgrades.
                    db.execSQL("DROP VIEW " + COMPLETE_TRACK_ROUTE_TABLE);

                    // Offsetting ids keeps rows of the three sources apart in one id column: track
                    // point 42 appears as 1000042, waypoint 42 as 2000042 and media row 42 as
                    // 3000042, which stays distinct as long as each table's ids stay below
                    // 1000000. The column names come from the first select, so waypoint Created
                    // and media datetaken both appear under Created.
                    db.execSQL("CREATE VIEW " + COMPLETE_TRACK_ROUTE_TABLE + " AS "
                            + "select "
                            + TrackRouteMetadata._ID + " + 1000000 " + TrackRouteMetadata._ID + ", "
                            + TrackRouteMetadata.TRIP_ID + ", "
                            + TrackRouteMetadata.SEGMENT_ID + " , "
                            + TrackRouteMetadata.NAME + ", "
                            + TrackRouteMetadata.TIMESTAMP + ", "
                            + TrackRouteMetadata.IS_SEGMENT_BOUNDARY + ", "
                            + TrackRouteMetadata.ACCURACY + ", "
                            + TrackRouteMetadata.SIGNAL_TYPE + ", "
                            + TrackRouteMetadata.LATITUDE + ", "
                            + TrackRouteMetadata.LONGITUDE + ", "
                            + TrackRouteMetadata.ALTITUDE + ", "
                            + TrackRouteMetadata.ZOOM_LEVEL + ", "
                            + TrackRouteMetadata.TRACK_TYPE + " "
                            + " from "
                            + TRACK_ROUTE_TABLE
                            + " union all "
                            + "select "
                            + WaypointMetadata._ID + " +2000000, "
                            + WaypointMetadata.TRIP + ", "
                            + WaypointMetadata.SEGMENT_ID + " ,  "
                            + WaypointMetadata.NAME + ", "
                            + WaypointMetadata.CREATION_DATE + ", "
                            + "0" + ", "
                            + WaypointMetadata.ACCURACY + ", "
                            + WaypointMetadata.SIGNAL_TYPE + ", "
                            + WaypointMetadata.LATITUDE + ", "
                            + WaypointMetadata.LONGITUDE + ", "
                            + WaypointMetadata.ALTITUDE + ", "
                            + WaypointMetadata.ZOOM_LEVEL + ", "
                            + WaypointMetadata.TRACK_TYPE + " "
                            + "from "
                            + WAYPOINT_TABLE
                            + " union all select "
                            + PictureMetadata._ID + " + 3000000, "
                            + PictureMetadata.TRIP_ID + ", "
                            + PictureMetadata.SEGMENT_ID + " , "
                            + PictureMetadata.NAME + ", "
                            + PictureMetadata.DATE_TAKEN + ", "
                            + "0" + ", "
                            + PictureMetadata.ACCURACY + ", "
                            + PictureMetadata.SIGNAL_TYPE + ", "
                            + PictureMetadata.LATITUDE + ", "
                            + PictureMetadata.LONGITUDE + ", "
                            + PictureMetadata.ALTITUDE + ", "
                            + PictureMetadata.ZOOM_LEVEL + ", "
                            + PictureMetadata.TRACK_TYPE + " "
                            + "from "
                            + PICTURE_TABLE
                            + " where " + PictureMetadata.WAYPOINT_ID + "<0"
                    );//picture with wrong waypoint id
                    // Marks that a real upgrade ran, which keeps the fallback below from dropping
                    // the data.
                    dbPresent = true;
                }
                if (oldVersion < 51) {
                    LoggingUtil.w(TAG, "Upgrading database from version " + oldVersion + " to 51");
                    // DROP INDEX without IF EXISTS, so both indexes must exist in the file being
                    // upgraded.
                    db.execSQL("DROP INDEX " + TrackRouteMetadata.ACCURACY_INDEX + ";");
                    db.execSQL("DROP INDEX " + TrackRouteMetadata.ZOOM_LEVEL_INDEX + ";");
                    // SQLite identifiers are case-insensitive, so TRACKROUTE here names the
                    // TrackRoute table and REINDEX rebuilds its remaining indexes.
                    db.execSQL("REINDEX TRACKROUTE;");
                    dbPresent = true;
                }
                if (oldVersion < 52) {
                    LoggingUtil.w(TAG, "Upgrading database from version " + oldVersion + " to 52");
                    // Same four index names as the end of onCreate, so new and upgraded files end
                    // up with the same set.
                    db.execSQL("CREATE INDEX [" + TrackRouteMetadata.TRIP_ID_INDEX + "] ON [" + TRACK_ROUTE_TABLE + "] ([" + TrackRouteMetadata.TRIP_ID + "]);");
                    db.execSQL("CREATE INDEX [" + TrackRouteMetadata.TEMP_TRIP_ID_INDEX + "] ON [" + TEMP_TRACK_ROUTE_TABLE + "] ([" + TrackRouteMetadata.TRIP_ID + "]);");
                    db.execSQL("CREATE INDEX [" + WaypointMetadata.TRIP_ID_INDEX + "] ON [" + WAYPOINT_TABLE + "] ([" + WaypointMetadata.TRIP + "]);");
                    db.execSQL("CREATE INDEX [" + PictureMetadata.TRIP_ID_INDEX + "] ON [" + PICTURE_TABLE + "] ([" + PictureMetadata.TRIP_ID + "]);");
                    // REINDEX rebuilds every index of each named table.
                    db.execSQL("REINDEX " + TRACK_ROUTE_TABLE + ";");
                    db.execSQL("REINDEX " + TEMP_TRACK_ROUTE_TABLE + ";");
                    db.execSQL("REINDEX " + WAYPOINT_TABLE + ";");
                    db.execSQL("REINDEX " + PICTURE_TABLE + ";");
                    dbPresent = true;
                }
                if(oldVersion < 53) {
                    LoggingUtil.w(TAG, "Upgrading database from version " + oldVersion + " to 53");
                    // Existing trips get the TripImportStatus.NATIVE default, the same default a
                    // new file's Trip table declares.
                    db.execSQL("ALTER TABLE " + TRIP_TABLE + " ADD COLUMN " + TripMetadata.IMPORT_STATUS + " TEXT DEFAULT " + TripImportStatus.NATIVE);
                    dbPresent = true;
                }
                if(oldVersion < 54) {
                    LoggingUtil.w(TAG, "Upgrading database from version " + oldVersion + " to 54");
                    // Existing notes get NULL in the new Image column.
                    db.execSQL("ALTER TABLE " + NOTE_TABLE + " ADD COLUMN " + NoteMetadata.IMAGE + " BLOB DEFAULT NULL");
                    dbPresent = true;
                }

                // Reached only when no step ran, which for a call with oldVersion below 54 cannot
                // happen because step 54 always runs. For example, a restored file at version 55
                // passed in by fixDb skips every step and lands here.
                if (!dbPresent) {
                    LoggingUtil.w(TAG, "Upgrading database from version "
                            + oldVersion + " to "
                            + newVersion
                            + ", which will destroy all old data");

                    // Drops every table and the view, which removes all stored data, then onCreate
                    // rebuilds the schema and reinserts the default Settings row.
                    db.execSQL("DROP TABLE IF EXISTS " + TRIP_TABLE);
                    db.execSQL("DROP TABLE IF EXISTS " + APP_SETTINGS_TABLE);
                    db.execSQL("DROP TABLE IF EXISTS " + PICTURE_TABLE);
                    db.execSQL("DROP TABLE IF EXISTS " + WAYPOINT_TABLE);
                    db.execSQL("DROP TABLE IF EXISTS " + NOTE_TABLE);
                    db.execSQL("DROP TABLE IF EXISTS " + TRACK_ROUTE_TABLE);
                    db.execSQL("DROP TABLE IF EXISTS " + STATISTICS_TABLE);
                    db.execSQL("DROP TABLE IF EXISTS " + PICTURE_EXPORT_TABLE);
                    // The view goes with DROP VIEW, as DROP TABLE does not apply to views.
                    db.execSQL("DROP VIEW IF EXISTS " + COMPLETE_TRACK_ROUTE_TABLE);
                    db.execSQL("DROP TABLE IF EXISTS " + CONTACT_TABLE);
                    db.execSQL("DROP TABLE IF EXISTS " + TEMP_TRACK_ROUTE_TABLE);
                    // Rebuilds the full current schema, so after this the file matches a new
                    // install.
                    onCreate(db);
                }
            }
        }
    }

    /**
     * One helper shared by every subclass provider in the process; it is public and mutable, and
     * the provider onCreate below sets it only while it is still null.
     */
    public static DatabaseManager dbManager;

    @Override
    public boolean onCreate() {
        // The null check makes every provider after the first reuse the first helper. Building it
        // only records the file name and version; SQLiteOpenHelper opens or creates the file
        // later, on the first getWritableDatabase or getReadableDatabase call.
        if (dbManager == null) {
            dbManager = new DatabaseManager(getContext());
        }
        return false;
    }
    
    /**
     * Returns null until some provider's onCreate has run.
     */
    public static DatabaseManager getDBManager(){
        return dbManager;
    }
}
