/*
 * Maps integer screen aliases to ready-to-launch Android Intents. A static table, filled once when
 * the class is initialised, pairs each alias with an action string and the fully qualified name of
 * an activity class. The single shared instance from getInstance turns an alias into an Intent
 * through createIntent. That method first checks a per-instance map of fixed Intents, which holds
 * only the shared PREVIOUS_SCREEN_INTENT, and otherwise builds a new explicit Intent from the
 * table entry. Aliases with neither kind of entry yield null, so callers must handle that result.
 */
package com.fenlatro.mobile.tripjournal.common;

import android.content.Context;
import android.content.Intent;

import com.fenlatro.mobile.tripjournal.emailexport.EmailExportActivity;
import com.fenlatro.mobile.tripjournal.emailexport.EmailExportImagePickerActivity;
import com.fenlatro.mobile.tripjournal.emailexport.contacts.ContactsListActivity;
import com.fenlatro.mobile.tripjournal.emailexport.contacts.ManageContactActivity;
import com.fenlatro.mobile.tripjournal.emailexport.contacts.RecipientsListActivity;
import com.fenlatro.mobile.tripjournal.emailexport.export.MailExportPopupActivity;
import com.fenlatro.mobile.tripjournal.emailexport.gpx.GpxExportProgressActivity;
import com.fenlatro.mobile.tripjournal.emailexport.kmzexport.KmzExportPopupActivity;
import com.fenlatro.mobile.tripjournal.importtrip.TripImportStopServiceActivity;
import com.fenlatro.mobile.tripjournal.inappbilling.PurchaseItemsActivity;
import com.fenlatro.mobile.tripjournal.logcollector.FeedBackEmailProgressActivity;
import com.fenlatro.mobile.tripjournal.logcollector.SendFeedbackActivity;
import com.fenlatro.mobile.tripjournal.menu.MainMenuActivity;
import com.fenlatro.mobile.tripjournal.menu.NotificationActivity;
import com.fenlatro.mobile.tripjournal.menu.UserGuideActivity;
import com.fenlatro.mobile.tripjournal.newmap.EditManualWaypointActivity;
import com.fenlatro.mobile.tripjournal.newmap.EditManualWaypointTimestampActivity;
import com.fenlatro.mobile.tripjournal.newmap.MapHelpActivity;
import com.fenlatro.mobile.tripjournal.newmap.MapOptionsActivity;
import com.fenlatro.mobile.tripjournal.newmap.ViewMapActivity;
import com.fenlatro.mobile.tripjournal.newmap.WaypointsListActivity;
import com.fenlatro.mobile.tripjournal.photo.NewGallery;
import com.fenlatro.mobile.tripjournal.photo.OnePictureFullscreenActivity;
import com.fenlatro.mobile.tripjournal.photo.PhotoCommentActivity;
import com.fenlatro.mobile.tripjournal.photo.PlayVideoActivity;
import com.fenlatro.mobile.tripjournal.photo.RenamePhotoActivity;
import com.fenlatro.mobile.tripjournal.photo.TripPhotoDetailsGalleryActivity;
import com.fenlatro.mobile.tripjournal.photo.WaypointPhotoDetailsGalleryActivity;
import com.fenlatro.mobile.tripjournal.settings.SettingsScreenActivity;
import com.fenlatro.mobile.tripjournal.trip.CompassActivity;
import com.fenlatro.mobile.tripjournal.trip.CurrentTripActivity;
import com.fenlatro.mobile.tripjournal.trip.EndTripExportFacebookActivity;
import com.fenlatro.mobile.tripjournal.trip.ExportPopupActivity;
import com.fenlatro.mobile.tripjournal.trip.NewTripMapViewActivity;
import com.fenlatro.mobile.tripjournal.trip.NewTripOptionsPopupActivity;
import com.fenlatro.mobile.tripjournal.trip.NewWaypointMapViewActivity;
import com.fenlatro.mobile.tripjournal.trip.RenameTripActivity;
import com.fenlatro.mobile.tripjournal.trip.SettingsPopupActivity;
import com.fenlatro.mobile.tripjournal.trip.TripAdminActivity;
import com.fenlatro.mobile.tripjournal.trip.TripArchiveActivity;
import com.fenlatro.mobile.tripjournal.trip.TripExportActivity;
import com.fenlatro.mobile.tripjournal.trip.TripStatisticsActivity;
import com.fenlatro.mobile.tripjournal.trip.note.HtcWriteImageNoteActivity;
import com.fenlatro.mobile.tripjournal.trip.note.NoteViewActivity;
import com.fenlatro.mobile.tripjournal.trip.note.NotesListActivity;
import com.fenlatro.mobile.tripjournal.trip.note.SamsungWriteImageNoteActivity;
import com.fenlatro.mobile.tripjournal.trip.note.WriteNoteActivity;
import com.fenlatro.mobile.tripjournal.trip.waypoint.RenameWaypointActivity;
import com.fenlatro.mobile.tripjournal.trip.waypoint.WaypointAdminActivity;
import com.fenlatro.mobile.tripjournal.trip.waypoint.WaypointCoordinatesActivity;
import com.fenlatro.mobile.tripjournal.trip.waypoint.WaypointDetailsActivity;
import com.fenlatro.mobile.tripjournal.trip.waypoint.WaypointListActivity;
import com.fenlatro.mobile.tripjournal.twitter.TweetEditorActivity;
import com.fenlatro.mobile.tripjournal.twitter.TwitterProgressActivity;
import com.fenlatro.mobile.tripjournal.videoexporter.facebook.FacebookVideoExportActivity;
import com.fenlatro.mobile.tripjournal.videoexporter.flickr.FlickrVideoExportActivity;
import com.fenlatro.mobile.tripjournal.videoexporter.picasa.PicasaVideoExportActivity;
import com.fenlatro.mobile.tripjournal.videoexporter.youtube.YoutubeVideoExportActivity;

import java.util.HashMap;
import java.util.Map;

public class IntentFactory {

	/**
	 * Screen aliases, used as keys in both maps. The values are not contiguous (4, 8, 10 and
	 * others are skipped) and not in declared order (VIEW_MAP is 31, after SETTINGS_SCREEN at 32);
	 * only the numbers matter. Two fields sharing a value would make the later put in the static
	 * block replace the earlier entry. The keys are the values these fields hold when the static
	 * block runs. SPLASH_SCREEN (-1) has no entry in either map, so createIntent returns null for
	 * it.
	 */
	public static int SPLASH_SCREEN = -1;
	/**
	 * PREVIOUS_SCREEN (0) is the one alias served from the instance map rather than the
	 * configuration table. Its Intent carries no action or component.
	 */
	public static int PREVIOUS_SCREEN = 0;
	/**
	 * MAIN_SCREEN (1) is the only alias configured with the MAIN action; every other table entry
	 * uses VIEW.
	 */
	public static int MAIN_SCREEN = 1;
	public static int TRIP_ARCHIVE = 2;
	public static int NEW_TRIP = 3;
	public static int RENAME_TRIP = 5;
	public static int CURRENT_TRIP = 6;
	public static int TRIP_ADMIN = 7;
	public static int TRIP_PHOTO_DETAILS_GALLERY = 9;
	public static int TRIP_PHOTOS = 11;
	public static int TAKE_PHOTO = 12;
	public static int RENAME_PHOTO = 13;
	public static int PHOTO_COMMENT = 15;
	public static int GOOGLE_EARTH_EXPORT = 16;
	public static int WRITE_TRIP_NOTE = 17;
	public static int NOTE_ADMIN = 18;
	public static int NOTE_VIEW = 19;
	public static int NOTES_LIST = 20;
	public static int WAYPOINT_DETAILS = 21;
	public static int NEW_WAYPOINT = 22;
	public static int WAYPOINT_LIST = 23;
	public static int TRIP_STATISTICS = 25;
	public static int LOCK_SCREEN = 26;
	public static int WAYPOINT_ADMIN = 27;
	public static int RENAME_WAYPOINT = 28;
	public static int WAYPOINT_COORDINATES = 29;
	public static int WAYPOINT_PHOTOS = 30;
	public static int SETTINGS_SCREEN = 32;
	public static int VIEW_MAP = 31;
	public static int WAYPOINT_PHOTO_DETAILS_GALLERY = 34;
	public static int WAYPOINT_PHOTO_DETAILS = 35;
	public static int TRIP_PHOTO_DETAILS = 36;
	public static int MAP_OPTIONS = 37;
	public static int MAP_WAYPOINTS_LIST = 38;
	public static int USER_GUIDE = 39;
	public static int EXPORT_ACTIVITY = 40;
	public static int SETTINGS_EXPORT_ACTIVITY = 41;
	public static int ERROR_MESSAGE_ACTIVITY = 42;
	public static int KMZ_EXPORT_POPUP_ACTIVITY = 43;
	public static int TRIP_EXPORT_ACTIVITY = 44;
	public static int SEND_FEEDBACK_ACTIVITY = 45;
	public static int EMAIL_PROGRESS_ACTIVITY = 46;
	public static int TWEET_EDITOR_ACTIVITY = 47;
	public static int PLAY_VIDEO_ACTIVITY = 48;
	public static int YOUTUBE_EXPORT_ACTIVITY = 49;
	public static int TWITTER_PROGRESS_ACTIVITY = 50;
	public static int ONE_PICTURE_FULLSCREEN_ACTIVITY = 51;
	public static int NOTIFICATION_ACTIVITY = 52;
	public static int FRAUD_DETECTION_ACTIVITY = 53;
	public static int GPX_EXPORT_PROGRESS = 55;
	public static int EDIT_MANUAL_WAYPOINT_ACTIVITY = 56;
	public static int EDIT_MANUAL_WAYPOINT_TIMESTAMP_ACTIVITY = 57;
	public static int NEW_TRIP_OPTIONS_ACTIVITY = 58;
	public static int KMZ_IMAGE_PICKER_ACTIVITY = 59;
	public static int CONTACTS_LIST_ACTIVITY = 60;
	public static int RECIPIENTS_LIST_ACTIVITY = 61;
	public static int ADD_CONTACT_ACTIVITY = 62;
	public static int MAP_HELP_ACTIVITY = 63;
	public static int FACEBOOK_VIDEO_EXPORT_ACTIVITY = 64;
	public static int PICASA_VIDEO_EXPORT_ACTIVITY = 65;
	public static int FLICKR_VIDEO_EXPORT_ACTIVITY = 66;
	public static int LICENSE_VALIDATION_ACTIVITY = 67;
	public static int END_TRIP_EXPORT_FACEBOOK = 68;
	public static int NEW_TRIP_MAP_VIEW = 69;
	public static int NEW_WAYPOINT_MAP_VIEW = 70;
	public static int MAIL_EXPORT_POPUP_ACTIVITY = 71;
	public static int IMPORT_TRIP_SERVICE_STOP_ACTIVITY = 72;
	public static int PURCHASE_ITEMS_ACTIVITY = 73;
	public static int SAMSUNG_WRITE_NOTE_ACTIVITY = 74;
	/**
	 * HTC_WRITE_NOTE_ACTIVITY (75) is the highest alias. A new screen needs a new field here plus
	 * a matching put in the static block, or createIntent returns null for it.
	 */
	public static int HTC_WRITE_NOTE_ACTIVITY = 75;

	/**
	 * Alias-to-configuration table shared by all callers. It is written only in the static block
	 * below and only read afterwards, in createIntent. The int aliases are autoboxed to Integer
	 * keys, and HashMap lookups match them by value.
	 */
	private static Map<Integer, IntentConfiguration> STATIC_INTENT_CONFIGURATION = new HashMap<Integer, IntentFactory.IntentConfiguration>();

	/**
	 * Lazily created single instance, read and written only inside the synchronized getInstance.
	 */
	private static IntentFactory INSTANCE;

	static {
		// Fields and the map above are initialised in textual order before this block runs, so
		// every alias already holds its value when it is used as a key here. Each entry stores a
		// class name string, which createIntent later passes to setClassName.
		STATIC_INTENT_CONFIGURATION.put(MAIN_SCREEN, new IntentConfiguration("android.intent.action.MAIN",
				MainMenuActivity.class.getName()));
		STATIC_INTENT_CONFIGURATION.put(TRIP_ARCHIVE, new IntentConfiguration("android.intent.action.VIEW",
				TripArchiveActivity.class.getName()));
		STATIC_INTENT_CONFIGURATION.put(RENAME_TRIP, new IntentConfiguration("android.intent.action.VIEW",
				RenameTripActivity.class.getName()));
		STATIC_INTENT_CONFIGURATION.put(CURRENT_TRIP, new IntentConfiguration("android.intent.action.VIEW",
				CurrentTripActivity.class.getName()));
		STATIC_INTENT_CONFIGURATION.put(TRIP_ADMIN, new IntentConfiguration("android.intent.action.VIEW",
				TripAdminActivity.class.getName()));
		// TRIP_PHOTOS and WAYPOINT_PHOTOS both point at NewGallery with the same action. The two
		// aliases therefore produce Intents that are identical in action and component, so
		// anything that tells the two cases apart has to be added to the Intent by the caller.
		STATIC_INTENT_CONFIGURATION.put(TRIP_PHOTOS, new IntentConfiguration("android.intent.action.VIEW",
				NewGallery.class.getName()));
		STATIC_INTENT_CONFIGURATION.put(TRIP_PHOTO_DETAILS_GALLERY, new IntentConfiguration("android.intent.action.VIEW",
				TripPhotoDetailsGalleryActivity.class.getName()));
		STATIC_INTENT_CONFIGURATION.put(TRIP_STATISTICS, new IntentConfiguration("android.intent.action.VIEW",
				TripStatisticsActivity.class.getName()));
		STATIC_INTENT_CONFIGURATION.put(RENAME_PHOTO, new IntentConfiguration("android.intent.action.VIEW",
				RenamePhotoActivity.class.getName()));
		STATIC_INTENT_CONFIGURATION.put(PHOTO_COMMENT, new IntentConfiguration("android.intent.action.VIEW",
				PhotoCommentActivity.class.getName()));
		// GOOGLE_EARTH_EXPORT resolves to EmailExportActivity. The screen launched is whatever
		// class is named in the entry, whatever the alias is called.
		STATIC_INTENT_CONFIGURATION.put(GOOGLE_EARTH_EXPORT, new IntentConfiguration("android.intent.action.VIEW",
				EmailExportActivity.class.getName()));
		STATIC_INTENT_CONFIGURATION.put(WRITE_TRIP_NOTE, new IntentConfiguration("android.intent.action.VIEW",
				WriteNoteActivity.class.getName()));
		STATIC_INTENT_CONFIGURATION.put(NOTE_VIEW, new IntentConfiguration("android.intent.action.VIEW",
				NoteViewActivity.class.getName()));
		STATIC_INTENT_CONFIGURATION.put(NOTES_LIST, new IntentConfiguration("android.intent.action.VIEW",
				NotesListActivity.class.getName()));

		STATIC_INTENT_CONFIGURATION.put(WAYPOINT_DETAILS, new IntentConfiguration("android.intent.action.VIEW",
				WaypointDetailsActivity.class.getName()));
		STATIC_INTENT_CONFIGURATION.put(WAYPOINT_LIST, new IntentConfiguration("android.intent.action.VIEW",
				WaypointListActivity.class.getName()));

		// LOCK_SCREEN likewise resolves to CompassActivity, as named here.
		STATIC_INTENT_CONFIGURATION.put(LOCK_SCREEN, new IntentConfiguration("android.intent.action.VIEW",
				CompassActivity.class.getName()));
		STATIC_INTENT_CONFIGURATION.put(WAYPOINT_ADMIN, new IntentConfiguration("android.intent.action.VIEW",
				WaypointAdminActivity.class.getName()));
		STATIC_INTENT_CONFIGURATION.put(RENAME_WAYPOINT, new IntentConfiguration("android.intent.action.VIEW",
				RenameWaypointActivity.class.getName()));

		STATIC_INTENT_CONFIGURATION.put(WAYPOINT_COORDINATES, new IntentConfiguration("android.intent.action.VIEW",
				WaypointCoordinatesActivity.class.getName()));

		STATIC_INTENT_CONFIGURATION.put(WAYPOINT_PHOTOS, new IntentConfiguration("android.intent.action.VIEW",
				NewGallery.class.getName()));

		STATIC_INTENT_CONFIGURATION.put(SETTINGS_SCREEN, new IntentConfiguration("android.intent.action.VIEW",
				SettingsScreenActivity.class.getName()));
		STATIC_INTENT_CONFIGURATION.put(VIEW_MAP, new IntentConfiguration("android.intent.action.VIEW",
				ViewMapActivity.class.getName()));

		STATIC_INTENT_CONFIGURATION.put(WAYPOINT_PHOTO_DETAILS_GALLERY, new IntentConfiguration("android.intent.action.VIEW",
				WaypointPhotoDetailsGalleryActivity.class.getName()));
		STATIC_INTENT_CONFIGURATION.put(MAP_OPTIONS, new IntentConfiguration("android.intent.action.VIEW",
				MapOptionsActivity.class.getName()));
		STATIC_INTENT_CONFIGURATION.put(MAP_WAYPOINTS_LIST, new IntentConfiguration("android.intent.action.VIEW",
				WaypointsListActivity.class.getName()));

		STATIC_INTENT_CONFIGURATION.put(USER_GUIDE, new IntentConfiguration("android.intent.action.VIEW",
				UserGuideActivity.class.getName()));
		STATIC_INTENT_CONFIGURATION.put(EXPORT_ACTIVITY, new IntentConfiguration("android.intent.action.VIEW",
				ExportPopupActivity.class.getName()));
		STATIC_INTENT_CONFIGURATION.put(SETTINGS_EXPORT_ACTIVITY, new IntentConfiguration("android.intent.action.VIEW",
				SettingsPopupActivity.class.getName()));
		// ErrorMessageActivity is used without an import, so it resolves to a class in this same
		// package.
		STATIC_INTENT_CONFIGURATION.put(ERROR_MESSAGE_ACTIVITY, new IntentConfiguration("android.intent.action.VIEW",
				ErrorMessageActivity.class.getName()));

		STATIC_INTENT_CONFIGURATION.put(KMZ_EXPORT_POPUP_ACTIVITY, new IntentConfiguration("android.intent.action.VIEW",
				KmzExportPopupActivity.class.getName()));
		STATIC_INTENT_CONFIGURATION.put(TRIP_EXPORT_ACTIVITY, new IntentConfiguration("android.intent.action.VIEW",
				TripExportActivity.class.getName()));
		
		STATIC_INTENT_CONFIGURATION.put(SEND_FEEDBACK_ACTIVITY, new IntentConfiguration("android.intent.action.VIEW",
				SendFeedbackActivity.class.getName()));

		STATIC_INTENT_CONFIGURATION.put(EMAIL_PROGRESS_ACTIVITY, new IntentConfiguration("android.intent.action.VIEW",
				FeedBackEmailProgressActivity.class.getName()));

		STATIC_INTENT_CONFIGURATION.put(TWEET_EDITOR_ACTIVITY, new IntentConfiguration("android.intent.action.VIEW",
				TweetEditorActivity.class.getName()));

		STATIC_INTENT_CONFIGURATION.put(PLAY_VIDEO_ACTIVITY, new IntentConfiguration("android.intent.action.VIEW",
				PlayVideoActivity.class.getName()));

		STATIC_INTENT_CONFIGURATION.put(YOUTUBE_EXPORT_ACTIVITY, new IntentConfiguration("android.intent.action.VIEW",
				YoutubeVideoExportActivity.class.getName()));

		STATIC_INTENT_CONFIGURATION.put(TWITTER_PROGRESS_ACTIVITY, new IntentConfiguration("android.intent.action.VIEW",
				TwitterProgressActivity.class.getName()));

		STATIC_INTENT_CONFIGURATION.put(ONE_PICTURE_FULLSCREEN_ACTIVITY, new IntentConfiguration("android.intent.action.VIEW",
				OnePictureFullscreenActivity.class.getName()));

		STATIC_INTENT_CONFIGURATION.put(NOTIFICATION_ACTIVITY, new IntentConfiguration("android.intent.action.VIEW",
				NotificationActivity.class.getName()));

		STATIC_INTENT_CONFIGURATION.put(GPX_EXPORT_PROGRESS, new IntentConfiguration("android.intent.action.VIEW",
				GpxExportProgressActivity.class.getName()));

		STATIC_INTENT_CONFIGURATION.put(KMZ_IMAGE_PICKER_ACTIVITY, new IntentConfiguration("android.intent.action.VIEW",
				EmailExportImagePickerActivity.class.getName()));

		STATIC_INTENT_CONFIGURATION.put(CONTACTS_LIST_ACTIVITY, new IntentConfiguration("android.intent.action.VIEW",
				ContactsListActivity.class.getName()));

		STATIC_INTENT_CONFIGURATION.put(RECIPIENTS_LIST_ACTIVITY, new IntentConfiguration("android.intent.action.VIEW",
				RecipientsListActivity.class.getName()));

		STATIC_INTENT_CONFIGURATION.put(ADD_CONTACT_ACTIVITY, new IntentConfiguration("android.intent.action.VIEW",
				ManageContactActivity.class.getName()));

		STATIC_INTENT_CONFIGURATION.put(EDIT_MANUAL_WAYPOINT_ACTIVITY, new IntentConfiguration("android.intent.action.VIEW",
				EditManualWaypointActivity.class.getName()));
		STATIC_INTENT_CONFIGURATION.put(EDIT_MANUAL_WAYPOINT_TIMESTAMP_ACTIVITY, new IntentConfiguration(
				"android.intent.action.VIEW",
				EditManualWaypointTimestampActivity.class.getName()));

		STATIC_INTENT_CONFIGURATION.put(NEW_TRIP_OPTIONS_ACTIVITY, new IntentConfiguration(
				"android.intent.action.VIEW",
				NewTripOptionsPopupActivity.class.getName()));

		STATIC_INTENT_CONFIGURATION.put(MAP_HELP_ACTIVITY, new IntentConfiguration("android.intent.action.VIEW",
				MapHelpActivity.class.getName()));

		STATIC_INTENT_CONFIGURATION.put(FACEBOOK_VIDEO_EXPORT_ACTIVITY, new IntentConfiguration("android.intent.action.VIEW",
				FacebookVideoExportActivity.class.getName()));

		STATIC_INTENT_CONFIGURATION.put(PICASA_VIDEO_EXPORT_ACTIVITY, new IntentConfiguration("android.intent.action.VIEW",
				PicasaVideoExportActivity.class.getName()));

		STATIC_INTENT_CONFIGURATION.put(FLICKR_VIDEO_EXPORT_ACTIVITY, new IntentConfiguration("android.intent.action.VIEW",
				FlickrVideoExportActivity.class.getName()));

		STATIC_INTENT_CONFIGURATION.put(END_TRIP_EXPORT_FACEBOOK, new IntentConfiguration("android.intent.action.VIEW",
				EndTripExportFacebookActivity.class.getName()));

		STATIC_INTENT_CONFIGURATION.put(NEW_TRIP_MAP_VIEW, new IntentConfiguration("android.intent.action.VIEW",
				NewTripMapViewActivity.class.getName()));

		STATIC_INTENT_CONFIGURATION.put(NEW_WAYPOINT_MAP_VIEW, new IntentConfiguration("android.intent.action.VIEW",
				NewWaypointMapViewActivity.class.getName()));

		STATIC_INTENT_CONFIGURATION.put(MAIL_EXPORT_POPUP_ACTIVITY, new IntentConfiguration("android.intent.action.VIEW",
				MailExportPopupActivity.class.getName()));

		STATIC_INTENT_CONFIGURATION.put(IMPORT_TRIP_SERVICE_STOP_ACTIVITY, new IntentConfiguration("android.intent.action.VIEW",
				TripImportStopServiceActivity.class.getName()));

		STATIC_INTENT_CONFIGURATION.put(PURCHASE_ITEMS_ACTIVITY, new IntentConfiguration("android.intent.action.VIEW",
				PurchaseItemsActivity.class.getName()));
		
		STATIC_INTENT_CONFIGURATION.put(SAMSUNG_WRITE_NOTE_ACTIVITY, new IntentConfiguration("android.intent.action.VIEW",
				SamsungWriteImageNoteActivity.class.getName()));

		// Last entry. Any alias without a put in this block has no configuration, and createIntent
		// returns null for it.
		STATIC_INTENT_CONFIGURATION.put(HTC_WRITE_NOTE_ACTIVITY, new IntentConfiguration("android.intent.action.VIEW",
				HtcWriteImageNoteActivity.class.getName()));
		
	}

	/**
	 * Declared after the static block, so it is initialised after the table is filled. This still
	 * happens during class initialisation, so it is set before the constructor can run. One object
	 * is handed out for every PREVIOUS_SCREEN request, so extras or flags a caller sets on it stay
	 * visible to later callers. Reassigning this field after the instance exists does not change
	 * what createIntent returns, since the constructor has already stored the object.
	 */
	public static Intent PREVIOUS_SCREEN_INTENT = new Intent();

	/**
	 * Per-instance Intents returned as they are, with no copy made and no component set. This map
	 * is checked before the configuration table, so an alias here shadows any table entry with the
	 * same key. It holds only the PREVIOUS_SCREEN entry.
	 */
	private Map<Integer, Intent> staticIntents = new HashMap<Integer, Intent>();

	/**
	 * Private so that the only instance comes from getInstance, which keeps a single staticIntents
	 * map for the whole app.
	 */
	private IntentFactory() {
		staticIntents.put(PREVIOUS_SCREEN, PREVIOUS_SCREEN_INTENT);
	}

	/**
	 * Resolves an alias to an Intent. createIntent(ctx, 6) misses staticIntents, finds the
	 * CURRENT_TRIP entry and returns a new VIEW Intent whose component is CurrentTripActivity in
	 * ctx's package. createIntent(ctx, 0) returns the shared PREVIOUS_SCREEN_INTENT.
	 * createIntent(ctx, 3) finds nothing in either map and returns null. Each table-based call
	 * builds a fresh Intent, so extras added to one do not reach the next.
	 */
	public Intent createIntent(Context ctx, int intentAlias) {

		Intent result = staticIntents.get(intentAlias);

		// Only a miss in the fixed map falls through to building a new Intent from the table.
		if (result == null) {

			IntentConfiguration cfg = STATIC_INTENT_CONFIGURATION.get(intentAlias);
			// A missing configuration leaves result null, and null is what the caller receives.
			if (cfg != null) {
				// The action string comes straight from the table entry: MAIN for MAIN_SCREEN,
				// VIEW for every other alias.
				result = new Intent(cfg.action);
				// setClassName(Context, String) takes the package name from ctx, so the Intent is
				// explicit and targets the named activity inside this app. With a component set,
				// Android starts that activity whatever the action is. The class name is not
				// checked here, so a name that matches no declared activity fails only when the
				// Intent is started.
				result.setClassName(ctx, cfg.activityClassName);
			}
		}
		return result;
	}

	/**
	 * Lazy singleton, synchronized on the class so that concurrent first calls cannot create two
	 * instances, each with its own staticIntents map. Every call takes the lock, even after the
	 * instance exists.
	 */
	public static synchronized IntentFactory getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new IntentFactory();
		}
		return INSTANCE;
	}

	/**
	 * Pair of an Intent action and a fully qualified activity class name, one per table entry.
	 * createIntent reads both fields directly.
	 */
	public static class IntentConfiguration {

		/**
		 * Package-private, so code in the enclosing class reads it without a getter.
		 */
		String action;
		String activityClassName;

		/**
		 * Stores both strings as given, with no check on either. Null arguments are kept and
		 * passed on to the Intent when it is built.
		 */
		public IntentConfiguration(String action, String activityClassName) {
			this.action = action;
			this.activityClassName = activityClassName;
		}
	}

}
