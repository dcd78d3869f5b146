/*
 * Fills the KML image bar template for one described track item, choosing the balloon style and
 * the kind of image reference. Items with waypoint id 0 are standalone photos or videos. Items
 * with any other waypoint id point at that waypoint's picture list, and the position of its
 * default picture is looked up through the waypoint and media DAOs.
 */
package com.fenlatro.mobile.tripjournal.emailexport.kmzexport.kmz;

import android.content.Context;
import android.database.Cursor;

import com.fenlatro.mobile.tripjournal.common.CleanupUtils;
import com.fenlatro.mobile.tripjournal.exporter.TemplateFiller;
import com.fenlatro.mobile.tripjournal.model.Picture;
import com.fenlatro.mobile.tripjournal.model.Waypoint;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.persistence.sql.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

/**
 * Thumbmail KML filling mechanism.
 **/
public class ImageBarFiller extends TemplateFiller<TrackDescriptor> {

	private static final String			PIC_IMG_HOLDER			= "{{__PIC_OR_IMG__}}";

	private static final String			BALOON_ID_HOLDER		= "{{__BALLOON_ID_TYPE__}}";

	private static final String			WP_PIC_HOLDER			= "{{__WP_PIC_NR__}}";

	private static final String			PIC_STYLE_HOLDER		= "{{__PICTYPE__}}";

	private static final String			NR_HOLDER				= "{{__NR__}}";

	private static final String			NAME_HOLDER				= "{{__NAME__}}";

	private static final String			PICTURE_BALOON_ID		= "uniquePhotoMarkId";

	private static final String			VIDEO_BALOON_ID			= "uniqueVideoMarkId";

	private static final String			WP_PIC_BALLOON_ID		= "uniquePlaceMarkId";

	private static final String			PIC						= "pic";

	private static final String			IMG						= "img";

	public ImageBarFiller(Context context) {
		super(context);
	}

	@Override
	protected String[] getPlaceHolderNames() {
		// The same six tokens are filled on both branches of getValues.
		return new String[] { NR_HOLDER, PIC_STYLE_HOLDER, BALOON_ID_HOLDER, PIC_IMG_HOLDER, WP_PIC_HOLDER, NAME_HOLDER };
	}

	@Override
	protected String getTemplateName() {
		return "kml/ImageBarTemplate.xml";
	}

	@Override
	public Map<String, String> getValues(TrackDescriptor pictureDescriptor) {
		Map<String, String> result = new HashMap<String, String>();

		result.put(NR_HOLDER, pictureDescriptor.trackIndex + "");
		// The picture type's style value is written as text.
		result.put(PIC_STYLE_HOLDER, pictureDescriptor.pictureType.getStyle() + "");
		result.put(NAME_HOLDER, pictureDescriptor.trackName);

		// A waypoint id of 0 marks a picture that belongs to no waypoint.
		if (pictureDescriptor.waypointId == 0) {
			// Standalone picture, picture from track.
			if (pictureDescriptor.isVideo) {
				result.put(BALOON_ID_HOLDER, VIDEO_BALOON_ID);
			} else {
				result.put(BALOON_ID_HOLDER, PICTURE_BALOON_ID);
			}
			result.put(PIC_IMG_HOLDER, IMG);
			// Cleared so the template gets no numeric suffix for standalone items.
			result.put(WP_PIC_HOLDER, "");
		} else {
			// Waypoint image, picture from photolist.
			result.put(BALOON_ID_HOLDER, WP_PIC_BALLOON_ID);
			result.put(PIC_IMG_HOLDER, PIC);
			// The suffix is a dash plus a 1-based position. For example, a default picture that is
			// second in the waypoint's list gives "-2".
			result.put(WP_PIC_HOLDER, "-" + getDefaultMediaItemPosition(pictureDescriptor.waypointId));
		}

		return result;
	}

	/**
	 * Determines the index equivalent of the default waypoint picture.
	 * 
	 * @param waypointId
	 * @return the 1 based equivalent index of the waypoint default picture.
	 */
	private int getDefaultMediaItemPosition(int waypointId) {
		// Counts cursor rows from 1, in the order the media DAO returns the waypoint's pictures.
		int index = 1;

		Waypoint w = PersistenceClient.getDaoFactory().getWaypointDao().getWaypoint(waypointId);

		// Falls back to position 1 when the waypoint has no pictures, has no default picture, or
		// its default is not found in the cursor.
		if (w.getNumberOfPictures() > 0) {
			Picture defp = PersistenceClient.getDaoFactory().getMediaDao().getDefaultWaypointMediaItem(w.getTripId(), w.getId(), false);
			if (defp != null) {
				Cursor waypointPictures = PersistenceClient.getDaoFactory().getMediaDao().getMediaItems(w.getTripId(), w.getId());

				try {
					while (waypointPictures.moveToNext()) {
						Picture wpic = ObjectMapper.mapPicture(waypointPictures, false);
						// Pictures are matched by id, so with ids 7, 9 and 12 and default id 9 the
						// result is 2.
						if (wpic.getId() == defp.getId()) {
							return index;
						}
						index++;
					}
				} finally {
					// Runs on the early return too, so the cursor is released whether or not a
					// match was found.
					CleanupUtils.cleanupCursor(waypointPictures);
				}
			}
		}

		return 1;
	}
}
