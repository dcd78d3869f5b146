/*
 * Fills the description template for one placemark of a Track, either a Waypoint or a Picture
 * (photo or video). The track's TrackDescriptor in id2index decides between the portrait and
 * landscape templates. getValues fills the shared fields: index, name, creation date, trip length,
 * coordinates, address and time since the trip started. It then hands off to the DetailsFiller
 * registered for the track's runtime class, which adds the kind-specific fields and the image-bar
 * fragments rendered by the nested fillers. Templates, the picture bar, the video bar and
 * waypointCounter are instance state, so they carry over between calls on one instance.
 */
package com.fenlatro.mobile.tripjournal.emailexport.kmzexport.kmz;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;

import com.fenlatro.mobile.tripjournal.common.CleanupUtils;
import com.fenlatro.mobile.tripjournal.common.EncodingUtils;
import com.fenlatro.mobile.tripjournal.common.Escaper;
import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.common.MeasurementsUtil;
import com.fenlatro.mobile.tripjournal.common.PhotoUtils;
import com.fenlatro.mobile.tripjournal.exporter.TemplateFiller;
import com.fenlatro.mobile.tripjournal.model.Note;
import com.fenlatro.mobile.tripjournal.model.Picture;
import com.fenlatro.mobile.tripjournal.model.Track;
import com.fenlatro.mobile.tripjournal.model.Trip;
import com.fenlatro.mobile.tripjournal.model.Waypoint;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.persistence.sql.ObjectMapper;
import com.fenlatro.mobile.tripjournallite.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class PlacemarkDescriptionFiller extends TemplateFiller<Track> {
	private static final String TAG = PlacemarkDescriptionFiller.class.getSimpleName();


	private static final String NOTE_VISIBILITY_TEMPLATE = "{{__NOTE_VISIBILITY__}}";
	private static final String VISIBLE = "visible";
	private static final String HIDDEN = "hidden";

	// Key placemarks(Notes) fields
	private static final String NAME_HOLDER = "{{__NAME__}}";
	private static final String CREATED_HOLDER = "{{__CREATED__}}";
	private static final String DATE_HOLDER = "{{__DATE__}}";
	private static final String TIME_HOLDER = "{{__TIME__}}";
	private static final String LATITUDE_HOLDER = "{{__LATITUDE__}}";
	private static final String LONGITUDE_HOLDER = "{{__LONGITUDE__}}";
	private static final String ALTITUDE_HOLDER = "{{__ALTITUDE__}}";
	private static final String ELAPSEDTIME_HOLDER = "{{__ELAPSEDTIME__}}";

	private static final String NR_HOLDER = "{{__NR__}}";
	private static final String TOTAL_HOLDER = "{{__TOTAL__}}";
	private static final String TEXT_HOLDER = "{{__TEXT__}}";
	private static final String NO_COMMENTS_HOLDER = "{{__NO_COMMENTS_TEXT__}}";

	private static final String NR_PICS_HOLDER = "{{__NRPICS__}}";
	private static final String CLOSE_PROXIMITY_HANDLER = "{{__CLOSE_PROXIMITY__}}";
	private static final String GENERAL_AREA_HANDLER = "{{__GENERAL_AREA__}}";

	private static final String BAR_WP_IMAGES_HOLDER = "{{__BAR_WP_IMAGES__}}";
	private static final String BARIMAGES_HOLDER = "{{__BARIMAGES__}}";

	private static final String PIC_STYLE_HOLDER = "{{__PICTYPE__}}";

	private static final String WAYPOINT_PIC_NR_HOLDER = "{{__WP_PIC_NR__}}";

	private static final String PIC_OR_IMG_HOLDER = "{{__PIC_OR_IMG__}}";
	private static final String IMG = "img";
	private static final String PIC = "pic";
	private static final String NO_COMMENTS_PICTURE = "There is no comment for this photo";
	private static final String NO_COMMENTS_VIDEO = "There is no comment for this video";

	private static final String TRIP_LENGTH_HOLDER = "{{__TRIP_LENGTH__}}";

	private static final String NO_NOTES = "There are no notes for this waypoint";
	private static final String EMPTY_STRING = "";

	private static final String MINUS_ONE = "-1";

	public static final String NOTES_SPLITTER = "$@^%!*";

	private ImageBarFiller imageBarFiller;
	private WaypointPicturesBarFiller waypointPicturesBarFiller;
	private PicturesLeftImageBarFiller picturesLeftImageBarFiller;

	/**
	 * Maps a track id to its descriptor. fillValues, getValues and PictureDetailsFiller each look
	 * up the track being described, so every such id must have an entry.
	 */
	private Map<Integer, TrackDescriptor> id2index;

	/** Map of field fillers */
	private Map<Class, DetailsFiller> fillersMap;

	/**
	 * Kept so the templates and string resources can be read after construction.
	 */
	private Context context;
	private SimpleDateFormat dateFormat;
	private SimpleDateFormat timeFormat;
	private NumberFormat coordinatesFormat;

	/**
	 * Both templates stay null until the first fillValues call loads them; after that they are
	 * reused.
	 */
	private String templateLandscape;
	private String templatePortrait;

	/**
	 * Initializes a new instance of PlacemarkDescriptionFiller.
	 * 
	 * @param context
	 */
	public PlacemarkDescriptionFiller(Context context, Map<Integer, TrackDescriptor> id2index) {
		super(context);
		this.context = context;
		// The date and time patterns come from string resources, and these formats use the
		// device's default locale.
		this.dateFormat = new SimpleDateFormat(context.getString(R.string.KMZ_date_format));
		this.timeFormat = new SimpleDateFormat(context.getString(R.string.KMZ_time_format));
		this.coordinatesFormat = new DecimalFormat(context.getString(R.string.KMZ_coordinates_format_short),
				new DecimalFormatSymbols(Locale.US));

		this.imageBarFiller = new ImageBarFiller(context);
		this.waypointPicturesBarFiller = new WaypointPicturesBarFiller(context);
		this.picturesLeftImageBarFiller = new PicturesLeftImageBarFiller(context);

		this.id2index = id2index;

		// The lookup in getValues uses the exact runtime class, so only Picture and Waypoint
		// instances find a filler here.
		fillersMap = new HashMap<Class, DetailsFiller>();
		fillersMap.put(Picture.class, new PictureDetailsFiller());
		fillersMap.put(Waypoint.class, new WaypointDetailsFiller());

	}

	/**
	 * Incremented once for each waypoint whose media map is built, and used as the waypointId of
	 * that map's descriptors; the first waypoint gets 1. It is never reset, so it counts across
	 * every call on this instance.
	 */
	private int waypointCounter = 0;

	@Override
	protected String[] getPlaceHolderNames() {
		// These are the keys getValues and the DetailsFillers may put; some are filled only for
		// one track kind or when data is present.
		return new String[] { NR_HOLDER, TOTAL_HOLDER, NAME_HOLDER, CREATED_HOLDER, DATE_HOLDER, TIME_HOLDER,
				LATITUDE_HOLDER, LONGITUDE_HOLDER, ALTITUDE_HOLDER, ELAPSEDTIME_HOLDER, TEXT_HOLDER, PIC_STYLE_HOLDER,
				NO_COMMENTS_HOLDER, NR_PICS_HOLDER, CLOSE_PROXIMITY_HANDLER, GENERAL_AREA_HANDLER, PIC_OR_IMG_HOLDER,
				WAYPOINT_PIC_NR_HOLDER, BARIMAGES_HOLDER, BAR_WP_IMAGES_HOLDER, TRIP_LENGTH_HOLDER,
				NOTE_VISIBILITY_TEMPLATE };
	}

	@Override
	protected String getTemplateName() {
		// Names the portrait asset, which also appears in the load error message; fillValues
		// replaces the template before delegating, so this name does not decide the layout.
		return "kml/PlacemarkDescriptionTemplate_Portrait.xml";
	}

	@Override
	public void fillValues(OutputStream outStream, Track targetObject, ProgressSender progressSender)
			throws ExportException {
		try {

			// The templates must be loaded before one can be chosen below.
			loadBothTemplates();

			TrackDescriptor wd = id2index.get(targetObject.getId());

			// Any picture type other than LANDSCAPE, including NO_PICTURE, gets the portrait
			// layout.
			if ((wd.pictureType).equals(TrackDescriptor.PictureType.LANDSCAPE)) {
				this.template = templateLandscape;
			} else {
				this.template = templatePortrait;
			}

			// The base class runs with the template just assigned, so the choice must be made
			// before this call.
			super.fillValues(outStream, targetObject, progressSender);

		} catch (Exception e) {
			// Every failure, including template loading and value lookups, reaches the caller as
			// an ExportException.
			throw new ExportException(e);
		}
	}

	private void loadBothTemplates() throws ExportException {
		try {
			if (templatePortrait == null) { // loads portrait template

				InputStream is = context.getAssets().open("kml/PlacemarkDescriptionTemplate_Portrait.xml");

				// The asset is read with a single read call into a buffer sized by available(),
				// and the bytes are decoded with the platform default charset.
				int size = is.available();
				byte[] buffer = new byte[size];
				is.read(buffer);
				is.close();

				templatePortrait = new String(buffer);
			}

			if (templateLandscape == null) { // loads landscape template

				InputStream is = context.getAssets().open("kml/PlacemarkDescriptionTemplate_Landscape.xml");

				int size = is.available();
				byte[] buffer = new byte[size];
				is.read(buffer);
				is.close();

				templateLandscape = new String(buffer);
			}

		} catch (IOException e) {
			throw new ExportException("Can not load the template: " + this.getTemplateName(), e);
		}
	}

	@Override
	public Map<String, String> getValues(Track e) throws ExportException {

		TrackDescriptor wd = id2index.get(e.getId());
		Map<String, String> result = new HashMap<String, String>();

		// The descriptor's 1-based position becomes the placemark number.
		result.put(NR_HOLDER, "" + wd.trackIndex);
		result.put(NAME_HOLDER, e.getName());
		// The creation date is rendered three ways: as a localized "created" label, as a bare date
		// and as a bare time.
		result.put(CREATED_HOLDER, context.getString(R.string.KMZ_created_label, dateFormat.format(e.getCreated())));
		result.put(DATE_HOLDER, dateFormat.format(e.getCreated()));
		result.put(TIME_HOLDER, timeFormat.format(e.getCreated()));

		// TripLengthFiller writes its template output into memory, and the decoded text becomes a
		// single value here.
		ByteArrayOutputStream baos = new ByteArrayOutputStream(8192);
		TripLengthFiller tlf = new TripLengthFiller(context);
		tlf.fillValues(baos, e, DUMMY_PROGRESS);
		result.put(TRIP_LENGTH_HOLDER, EncodingUtils.decode(baos.toByteArray()));

		// Kind-specific fields are added before the location fields, so a key set in both places
		// takes the location value.
		fillersMap.get(e.getClass()).fillFields(e, result);

		if (e.getLocation() != null) {

			float lat = e.getLocation().getLatitude();
			float lon = e.getLocation().getLongitude();

			// The sign picks the hemisphere label, so a longitude of exactly 0 gets the west label
			// and a latitude of 0 gets the south label.
			result.put(LONGITUDE_HOLDER,
					context.getString(lon > 0 ? R.string.MapView_location_longitude_e
							: R.string.MapView_location_longitude_w,
							Location.convert(lon, Location.FORMAT_DEGREES)));

			result.put(LATITUDE_HOLDER,
					context.getString(lat > 0 ? R.string.MapView_location_latitude_n
							: R.string.MapView_location_latitude_s,
							Location.convert(lat, Location.FORMAT_DEGREES)));

			// Altitude is shown only for a gps fix; for any other signal type the altitude key is
			// not set.
			if (e.getLocation().getSignalType().equals("gps")) {

				String[] altitudeStrings = MeasurementsUtil.getAltitudeString(e.getLocation().getAltitude(), context);

				result.put(ALTITUDE_HOLDER, altitudeStrings[0] + " " + altitudeStrings[1]);
			}

			if (e.getLocation().getStreet() != null) {

				result.put(CLOSE_PROXIMITY_HANDLER, "" + e.getLocation().getStreet());
			} else {
				result.put(CLOSE_PROXIMITY_HANDLER, "");
			}

			// City and country are joined, for example "Lyon, France"; with no city, the general
			// area is empty even if a country is known.
			if (e.getLocation().getCity() != null) {
				result.put(GENERAL_AREA_HANDLER, e.getLocation().getCity() + ", " + e.getLocation().getCountry() + "");

			} else {
				result.put(GENERAL_AREA_HANDLER, "");
			}

		} else {
			// Without a location, every location field is set to empty text.
			result.put(LONGITUDE_HOLDER, "");
			result.put(LATITUDE_HOLDER, "");
			result.put(ALTITUDE_HOLDER, "");
			result.put(CLOSE_PROXIMITY_HANDLER, "");
			result.put(GENERAL_AREA_HANDLER, "");
		}

		result.put(PIC_STYLE_HOLDER, wd.pictureType.getStyle());

		Trip trip = PersistenceClient.getDaoFactory().getTripDao().getTrip(e.getTripId());

		// The elapsed time is the milliseconds from the trip's start date to this track's
		// creation.
		long elapsed = e.getCreated().getTime() - trip.getStartDate().getTime();

		StringBuilder elapsedTime = new StringBuilder();

		if (elapsed >= 0) {

			// The array is read as days, hours, minutes and seconds, and the two leading units are
			// shown. For example, {1, 2, ...} gives "1 days, 2 hours" and {0, 0, 5, 30} gives "5
			// minutes, 30 seconds".
			long[] times = MeasurementsUtil.getTimeInterval(elapsed, context);

			if (times[0] > 0) {

				elapsedTime.append(times[0]).append(" days").append(", ").append(times[1]).append(" hours");
			} else if (times[1] > 0) {

				elapsedTime.append(times[1]).append(" hours").append(", ").append(times[2]).append(" minutes");
			} else {

				elapsedTime.append(times[2]).append(" minutes").append(", ").append(times[3]).append(" seconds");
			}

		} else {
			// A track created before the trip start gives a negative interval, which is shown as
			// "N/A".
			elapsedTime.append("N/A");
		}

		result.put(ELAPSEDTIME_HOLDER, elapsedTime.toString());

		return result;
	}

	/**
	 * Builds descriptors for the media items of the given waypoint, keyed by picture id. A waypoint without media
	 * gets a single placeholder descriptor.
	 */
	private Map<Integer, TrackDescriptor> getWaypointPicturesMap(Waypoint w) {

		Map<Integer, TrackDescriptor> wpPicturesMap = new HashMap<Integer, TrackDescriptor>();

		int picIndex = 0;
		// Incremented even for a waypoint without media, so each call gets a fresh waypoint
		// number.
		waypointCounter++;
		final Cursor c = PersistenceClient.getDaoFactory().getMediaDao().getMediaItems(w.getTripId(), w.getId());

		try {

			// A waypoint with no media still gets one NO_PICTURE entry, under key 1 with index 1,
			// so its bar is never empty.
			if (c.getCount() == 0) {

				TrackDescriptor pDesc = new TrackDescriptor();
				pDesc.trackIndex = 1;
				pDesc.waypointId = waypointCounter;
				pDesc.comment = EMPTY_STRING;
				pDesc.pictureType = TrackDescriptor.PictureType.NO_PICTURE;

				wpPicturesMap.put(1, pDesc);
			} else {

				while (c.moveToNext()) {

					Picture pic = ObjectMapper.mapPicture(c, false);

					// Indexes are 1-based in cursor order; for example, the third row gets
					// trackIndex 3.
					picIndex = picIndex + 1;
					TrackDescriptor pDesc = new TrackDescriptor();
					pDesc.trackIndex = picIndex;
					pDesc.waypointId = waypointCounter;

					if (pic.getComment() != null) {
						// Comments are HTML-escaped before they reach the bar template; a null
						// comment stays null.
						pDesc.comment = Escaper.escapeHTML(pic.getComment());
					}

					pDesc.trackName = pic.getName();
					pDesc.pictureType = (pic.isLandscape()) ? TrackDescriptor.PictureType.LANDSCAPE
							: TrackDescriptor.PictureType.PORTRAIT;

					// MOVIE URL
					if (pic.isVideo()) {
						// The movie URL and the video flag are set only when a URL is found, so a
						// video without one is treated like a picture.
						String url = PhotoUtils.getYoutubeSrcForVideo(pic, context);
						if (url != null) {
							pDesc.movieURL = url;
							pDesc.isVideo = true;
						}
					}

					// Keyed by picture id, so HashMap iteration later does not follow the picIndex
					// order.
					wpPicturesMap.put(pic.getId(), pDesc);
				}
			}
		} finally {
			// The cursor is released in the finally block, even when mapping a row throws.
			CleanupUtils.cleanupCursor(c);
		}

		return wpPicturesMap;

	}

	/**
	 * Fills the fields that depend on the kind of track.
	 * 
	 */
	private abstract static class DetailsFiller {
		/**
		 * Sets the field values for the given track.
		 * 
		 * @param e
		 *            - the track being described.
		 * @param result
		 *            - map to save field name -> field value relations.
		 */
		protected abstract void fillFields(Track e, Map<String, String> result) throws ExportException;
	}

	/**
	 * Adds waypoint fields: visible notes, picture count, total waypoints, joined note text, the
	 * bar of this waypoint's media, and the bar of all the trip's waypoints.
	 */
	private class WaypointDetailsFiller extends DetailsFiller {

		@Override
		protected void fillFields(Track e, Map<String, String> result) throws ExportException {
			try {

				result.put(NOTE_VISIBILITY_TEMPLATE, VISIBLE);

				Waypoint w = (Waypoint) e;

				result.put(NO_COMMENTS_HOLDER, NO_NOTES);

				if (w.getNumberOfPictures() > 0) {
					result.put(NR_PICS_HOLDER, "" + w.getNumberOfPictures());
				} else {
					// With no pictures the count is still 1, matching the single placeholder entry
					// built by getWaypointPicturesMap.
					result.put(NR_PICS_HOLDER, "1");
				}

				result.put(PIC_OR_IMG_HOLDER, PIC);
				// -1 is written as the waypoint picture number, where pictures write an empty
				// value.
				result.put(WAYPOINT_PIC_NR_HOLDER, MINUS_ONE);

				Trip trip = PersistenceClient.getDaoFactory().getTripDao().getTrip(w.getTripId());
				// The total is the trip's waypoint count, shown next to NR_HOLDER.
				result.put(TOTAL_HOLDER, String.valueOf(trip.getNumberOfWaypoints()));

				// Notes are JavaScript-escaped and joined with NOTES_SPLITTER, with no splitter
				// after the last one; for example, notes "a" and "b" give "a$@^%!*b". With no
				// notes, the text key is not set.
				if (w.getNumberOfNotes() > 0) {

					StringBuilder sb = new StringBuilder();

					Cursor c = PersistenceClient.getDaoFactory().getWaypointDao().getWaypointNotes(w.getId());

					try {

						while (c.moveToNext()) {

							Note n = ObjectMapper.mapNote(c);
							sb.append(Escaper.escapeJavaScript(n.getText()));

							if (!c.isLast()) {
								sb.append(NOTES_SPLITTER);
							}
						}

					} finally {
						if (c != null) {

							c.close();
						}
					}

					result.put(TEXT_HOLDER, sb.toString());

				}

				ByteArrayOutputStream os = new ByteArrayOutputStream(8192);

				Map<Integer, TrackDescriptor> picsMap = getWaypointPicturesMap(w);

				// adds additional pictures
				for (TrackDescriptor td : picsMap.values()) {
					// adds records to the bar
					writeString(os, "\n");
					// Each media entry is preceded by a newline in the waypoint's own bar.
					waypointPicturesBarFiller.fillValues(os, td, DUMMY_PROGRESS);
				}

				result.put(BAR_WP_IMAGES_HOLDER, EncodingUtils.decode(os.toByteArray()));

				int total = 0;
				Cursor c = null;

				try {

					// Every waypoint of the trip gets a bar entry. Its index is its 1-based cursor
					// position, and its layout comes from its default media item, or NO_PICTURE
					// when it has none.
					c = PersistenceClient.getDaoFactory().getWaypointDao().getWaypoints(w.getTripId());
					ByteArrayOutputStream baos = new ByteArrayOutputStream(8192);

					while (c.moveToNext()) {

						Waypoint waypoint = ObjectMapper.mapWaypoint(c);
						total++;

						TrackDescriptor td = new TrackDescriptor();
						Picture p = PersistenceClient.getDaoFactory().getMediaDao()
								.getDefaultWaypointMediaItem(waypoint.getTripId(), waypoint.getId(), false);
						if (p != null) {
							if (p.isLandscape())
								td.pictureType = TrackDescriptor.PictureType.LANDSCAPE;
							else
								td.pictureType = TrackDescriptor.PictureType.PORTRAIT;
						} else {
							td.pictureType = TrackDescriptor.PictureType.NO_PICTURE;
						}
						td.trackIndex = total;
						td.trackName = waypoint.getName();
						td.waypointId = waypoint.getId();
						imageBarFiller.fillValues(baos, td, DUMMY_PROGRESS);

					}
					String imageBarHolderValue = EncodingUtils.decode(baos.toByteArray());

					result.put(BARIMAGES_HOLDER, imageBarHolderValue);

				} catch (Exception ex) {
					// On any failure here, the error is logged and the bar of all waypoints is
					// left unset, while the fields filled earlier are kept.
					LoggingUtil.e(TAG, "An exception has occured", ex);
				} finally {
					if (c != null) {
						c.close();
					}
				}

			} catch (IOException ex) {

				// An IOException from the bar writing is logged rather than thrown, so the
				// placemark is still filled with whatever values were set.
				LoggingUtil.e(TAG, "An exception has occured", ex);
			}

		}

	}

	/**
	 * Adds picture and video fields. It hides the notes, sets the total to the trip's count of the
	 * same media kind, and renders the left bar from this item's descriptor. The bar of all items
	 * is built once per kind and then reused from the cached fields.
	 */
	private class PictureDetailsFiller extends DetailsFiller {
		@Override
		protected void fillFields(Track e, Map<String, String> result) throws ExportException {
			Picture pic = (Picture) e;

			result.put(NOTE_VISIBILITY_TEMPLATE, HIDDEN);

			// The no-comment text depends on whether the item is a video or a photo.
			result.put(NO_COMMENTS_HOLDER, (pic.isVideo()) ? NO_COMMENTS_VIDEO : NO_COMMENTS_PICTURE);

			result.put(NR_PICS_HOLDER, "1");
			result.put(PIC_OR_IMG_HOLDER, IMG);
			result.put(WAYPOINT_PIC_NR_HOLDER, EMPTY_STRING);

			Cursor c;

			if (!pic.isVideo()) {
				c = PersistenceClient.getDaoFactory().getMediaDao().getTripPictures(pic.getTripId());
			} else {
				c = PersistenceClient.getDaoFactory().getMediaDao().getTripVideos(pic.getTripId());
			}

			try {
				int noTripPics = c.getCount();
				// The total is the count of the trip's pictures, or of its videos for a video, not
				// of all media.
				result.put(TOTAL_HOLDER, "" + noTripPics);
			} finally {
				if (c != null) {
					c.close();
				}
			}

			TrackDescriptor pDesc = id2index.get(e.getId());

			// writing the bar which is on the left of the screen
			ByteArrayOutputStream os = new ByteArrayOutputStream(8192);
			// The left bar is rendered from this item's own descriptor in id2index.
			picturesLeftImageBarFiller.fillValues(os, pDesc, DUMMY_PROGRESS);
			result.put(BAR_WP_IMAGES_HOLDER, EncodingUtils.decode(os.toByteArray()));

			if (!pic.isVideo()) {

				// The bar of all pictures is rendered on the first picture only; later pictures
				// reuse the cached string.
				if (imageBarHolderValue == null) {

					int total = 0;
					c = null;

					try {
						c = PersistenceClient.getDaoFactory().getMediaDao().getTripPictures(pic.getTripId());
						ByteArrayOutputStream sO = new ByteArrayOutputStream(8192);

						while (c.moveToNext()) {

							Picture p = ObjectMapper.mapPicture(c, false);
							total++;

							// Each bar entry uses the descriptor that id2index holds for that
							// picture.
							imageBarFiller.fillValues(sO, id2index.get(p.getId()), DUMMY_PROGRESS);

						}
						imageBarHolderValue = EncodingUtils.decode(sO.toByteArray());
					} finally {
						if (c != null) {
							c.close();
						}
					}

				}

				result.put(BARIMAGES_HOLDER, imageBarHolderValue);

			} else {

				// Videos keep their own cached bar, built the same way from the trip's videos.
				if (videoBarHolderValue == null) {

					int total = 0;
					c = null;

					try {
						c = PersistenceClient.getDaoFactory().getMediaDao().getTripVideos(pic.getTripId());
						ByteArrayOutputStream sO = new ByteArrayOutputStream(8192);

						while (c.moveToNext()) {

							Picture p = ObjectMapper.mapPicture(c, false);
							total++;

							imageBarFiller.fillValues(sO, id2index.get(p.getId()), DUMMY_PROGRESS);

						}
						videoBarHolderValue = EncodingUtils.decode(sO.toByteArray());
					} finally {
						if (c != null) {
							c.close();
						}
					}

				}

				result.put(BARIMAGES_HOLDER, videoBarHolderValue);

			}

		}
	}

	/**
	 * Cached bar HTML for pictures and for videos, filled lazily by PictureDetailsFiller and kept
	 * for the life of this instance.
	 */
	private String imageBarHolderValue;
	private String videoBarHolderValue;
}
