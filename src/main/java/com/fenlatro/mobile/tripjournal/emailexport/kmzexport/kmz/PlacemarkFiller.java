package com.fenlatro.mobile.tripjournal.emailexport.kmzexport.kmz;

import android.content.Context;

import com.fenlatro.mobile.tripjournal.common.EncodingUtils;
import com.fenlatro.mobile.tripjournal.exporter.TemplateFiller;
import com.fenlatro.mobile.tripjournal.model.Trip;
import com.fenlatro.mobile.tripjournal.model.Waypoint;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Fills a waypoint template.
 * 
 */
public class PlacemarkFiller extends TemplateFiller<Waypoint> {

	/* The place holders */
	private static final String BALLOON_ID_HOLDER = "{{__BALLOON_ID_TYPE__}}";
	private static final String NR_HOLDER = "{{__NR__}}";
	private static final String NAME_HOLDER = "{{__NAME__}}";
	private static final String ICONSTYLE_HOLDER = "{{__ICONSTYLE__}}";
	private static final String POINT_HOLDER = "{{__POINT__}}";
	private static final String DESCRIPTION_HOLDER = "{{__DESCRIPTION__}}";

	/* The style definitions */
	private static final String START_PLACEMARK_NO_PHOTO_ICON = "startPlacemarkNoPhotoIcon";
	private static final String START_PLACEMARK_PHOTO_ICON = "startPlacemarkPhotoIcon";
	private static final String START_PLACEMARK_VIDEO_ICON = "startPlacemarkVideoIcon";
	private static final String CURRENT_PLACEMARK_NO_PHOTO_ICON = "currentPlacemarkNoPhotoIcon";
	private static final String CURRENT_PLACEMARK_PHOTO_ICON = "currentPlacemarkPhotoIcon";
	private static final String CURRENT_PLACEMARK_VIDEO_ICON = "currentPlacemarkVideoIcon";
	private static final String END_PLACEMARK_NO_PHOTO_ICON = "endPlacemarkNoPhotoIcon";
	private static final String END_PLACEMARK_PHOTO_ICON = "endPlacemarkPhotoIcon";
	private static final String END_PLACEMARK_VIDEO_ICON = "endPlacemarkVideoIcon";
	private static final String PLACEMARK_NO_PHOTO_ICON = "placemarkNoPhotoIcon";
	private static final String PLACEMARK_PHOTO_ICON = "placemarkPhotoIcon";
	private static final String PLACEMARK_VIDEO_ICON = "placemarkVideoIcon";

	/* The waypoint balloon id */
	private static final String WAYPOINT_BALOON_ID = "uniquePlaceMarkId";

	/* The trip */
	private Trip trip;

	/* The id->index map. */
	private Map<Integer, TrackDescriptor> id2index;

	/* The helper point placemark filler */
	private PlacemarkPointFiller placemarkPointFiller;

	/* The helper description placemark filler */
	private PlacemarkDescriptionFiller descriptionFiller;


	/**
	 * Constructor.
	 * 
	 * @param context
	 *            - The application context.
	 */
	public PlacemarkFiller(Context context,
			Map<Integer, TrackDescriptor> id2index, Trip trip) {
		// The description filler gets the same id2index map, so both fillers see the same track
		// indices.
		super(context);
		this.id2index = id2index;
		this.descriptionFiller = new PlacemarkDescriptionFiller(context,
				id2index);
		this.placemarkPointFiller = new PlacemarkPointFiller(context);
		this.trip = trip;
	}

	@Override
	protected String[] getPlaceHolderNames() {
		return new String[] { BALLOON_ID_HOLDER, NR_HOLDER, NAME_HOLDER,
				ICONSTYLE_HOLDER, POINT_HOLDER, DESCRIPTION_HOLDER };
	}

	@Override
	protected String getTemplateName() {
		return "kml/PlacemarkTemplate.xml";
	}

	@Override
	public Map<String, String> getValues(Waypoint waypoint)
			throws ExportException {

		Map<String, String> result = new HashMap<String, String>();

		/* Set the unique placemark balloon id */
		result.put(BALLOON_ID_HOLDER, WAYPOINT_BALOON_ID);

		/* Set the placemark name */
		result.put(NAME_HOLDER, waypoint.getName());

		/* Get the Track descriptor for the current waypoint */
		TrackDescriptor waypointDescriptor = id2index.get(waypoint.getId());

		/* Set the placemark nr */
		result.put(NR_HOLDER, "" + waypointDescriptor.trackIndex);

		// Track indices start at 1, so index 1 is the first waypoint and gets a start icon. This
		// branch is checked first, so a trip with a single waypoint always gets a start icon,
		// never an end or current one.
		if (waypointDescriptor.trackIndex == 1) {
			// This is the first waypoint, take care of the special item
			// style
			if (waypoint.getNumberOfPictures() > 0) {
				// Only reached when the waypoint has at least one picture. A default position
				// above 0 selects the photo style; 0 or below selects the video style.
				if (waypoint.getDefaultPicturePosition() > 0) {
					// Default media item is picture
					result.put(ICONSTYLE_HOLDER, START_PLACEMARK_PHOTO_ICON);
				} else {
					// Default media item is video
					result.put(ICONSTYLE_HOLDER, START_PLACEMARK_VIDEO_ICON);
				}
			} else {
				result.put(ICONSTYLE_HOLDER, START_PLACEMARK_NO_PHOTO_ICON);
			}
		} else {
			// The last waypoint is found by comparing its index with the map size. This holds only
			// while the indices run from 1 to size with no gaps.
			if (waypointDescriptor.trackIndex == this.id2index.size()) {
				// This is the last waypoint, take care of the special item
				// style
				if (!this.trip.isOpen()) {
					if (waypoint.getNumberOfPictures() > 0) {
						if (waypoint.getDefaultPicturePosition() > 0) {
							// Default media item is picture
							result.put(ICONSTYLE_HOLDER, END_PLACEMARK_PHOTO_ICON);
						} else {
							// Default media item is video
							result.put(ICONSTYLE_HOLDER, END_PLACEMARK_VIDEO_ICON);
						}
					} else {
						result.put(ICONSTYLE_HOLDER, END_PLACEMARK_NO_PHOTO_ICON);
					}
				} else {
					if (waypoint.getNumberOfPictures() > 0) {
						if (waypoint.getDefaultPicturePosition() > 0) {
							// Default media item is picture
							result.put(ICONSTYLE_HOLDER, CURRENT_PLACEMARK_PHOTO_ICON);
						} else {
							// Default media item is video
							result.put(ICONSTYLE_HOLDER, CURRENT_PLACEMARK_VIDEO_ICON);
						}
					} else {
						result.put(ICONSTYLE_HOLDER, CURRENT_PLACEMARK_NO_PHOTO_ICON);
					}
				}
			} else {
				// Waypoints that are neither first nor last use the plain placemark styles.
				if (waypoint.getNumberOfPictures() > 0) {
					if (waypoint.getDefaultPicturePosition() > 0) {
						// Default media item is picture
						result.put(ICONSTYLE_HOLDER, PLACEMARK_PHOTO_ICON);
					} else {
						// Default media item is video
						result.put(ICONSTYLE_HOLDER, PLACEMARK_VIDEO_ICON);
					}
				} else {
					result.put(ICONSTYLE_HOLDER, PLACEMARK_NO_PHOTO_ICON);
				}
			}
		}

		/* Set the waypoint position */
		if (waypoint.getLocation() != null) {
			// Without a location, the point placeholder gets no value from this map.
			result.put(POINT_HOLDER, this.extractCoordinates(waypoint));
		}

		/* Set the description. */
		result.put(DESCRIPTION_HOLDER, this.extractDescription(waypoint));

		return result;
	}

	/**
	 * Extract the waypoint coordinates.
	 * 
	 * @param waypoint
	 *            - The source waypoint.
	 * @return The coordinates string.
	 * @throws ExportException
	 *             - Exception
	 */
	private String extractCoordinates(Waypoint waypoint)
			throws ExportException {
		// 8 KB is only the starting capacity; the stream grows for longer output.
		ByteArrayOutputStream bsOuputStream = new ByteArrayOutputStream(8 * 1024);

		// The point template is rendered into a byte buffer and then decoded back to a string so
		// it can be inserted into this template.
		this.placemarkPointFiller.fillValues(bsOuputStream, waypoint, DUMMY_PROGRESS);
		return EncodingUtils.decode(bsOuputStream.toByteArray());
	}

	/**
	 * Extract the waypoint description.
	 * 
	 * @param waypoint
	 *            - The source waypoint.
	 * @return The description string.
	 * @throws ExportException
	 *             - An export exception.
	 */
	private String extractDescription(Waypoint waypoint) throws ExportException {
		String description;

		// Waypoints with an id of 100000 or more get an empty description, and the description
		// filler is never called for them.
		if (waypoint.getId() < DocumentTemplateFiller.CURRENT_LOCATION_OFFSET) {
			ByteArrayOutputStream bsOuputStream = new ByteArrayOutputStream(8 * 1024);
			this.descriptionFiller.fillValues(bsOuputStream, waypoint, DUMMY_PROGRESS);
			description = EncodingUtils.decode(bsOuputStream.toByteArray());
		} else {
			description = "";
		}
		return description;
	}
}
