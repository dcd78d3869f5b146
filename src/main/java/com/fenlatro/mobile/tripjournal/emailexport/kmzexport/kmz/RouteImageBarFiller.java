/*
 * Builds the values for one image bar entry from a TrackDescriptor and feeds them to the
 * "kml/RouteImageBarPictureTemplate.xml" template through the TemplateFiller base. The bar id and
 * the number come from the descriptor's two indexes, and the style comes from its picture type. A
 * descriptor with waypointId 0 is handled as a standalone picture or video. Any other id is
 * handled as a waypoint picture, whose number suffix is looked up in the database by finding where
 * the waypoint's default media item sits among its media items.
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
 * Fills the image bar entry for a picture, a video or a waypoint picture.
 */
public class RouteImageBarFiller extends TemplateFiller<TrackDescriptor> {

    private static final String BAR_ID_HOLDER = "{{__BAR_ID__}}";
    private static final String PICTURE_BALOON_ID = "uniquePhotoMarkId";
    private static final String VIDEO_BALOON_ID = "uniqueVideoMarkId";
    private static final String WP_PIC_BALLOON_ID = "uniquePlaceMarkId";
    private static final String BALLOON_ID_HOLDER = "{{__BALLOON_ID_TYPE__}}";
    private static final String PIC_STYLE_HOLDER = "{{__PICTYPE__}}";
    private static final String NAME_HOLDER = "{{__NAME__}}";
    private static final String PIC_IMG_HOLDER = "{{__PIC_OR_IMG__}}";
    private static final String IMG = "img";
    private static final String PIC = "pic";
    private static final String NR_HOLDER = "{{__NR__}}";
    private static final String WP_PIC_NR_HOLDER = "{{__WP_PIC_NR__}}";

    public RouteImageBarFiller(Context context) {
        super(context);
    }

    @Override
    protected String[] getPlaceHolderNames() {
        return new String[]{NR_HOLDER, PIC_STYLE_HOLDER, BAR_ID_HOLDER, BALLOON_ID_HOLDER, PIC_IMG_HOLDER, WP_PIC_NR_HOLDER, NAME_HOLDER };
    }

    @Override
    protected String getTemplateName() {
        return "kml/RouteImageBarPictureTemplate.xml";
    }

    @Override
    public Map<String, String> getValues(TrackDescriptor td) throws ExportException {
        Map<String, String> result = new HashMap<>();

        result.put(BAR_ID_HOLDER, "" + td.trackIndex);
        result.put(PIC_STYLE_HOLDER, td.pictureType.getStyle());
        result.put(NR_HOLDER, "" + td.secondaryIndex);
        result.put(NAME_HOLDER, td.trackName);
        // A zero waypoint id marks a standalone item, which gets the photo or video balloon, the
        // "img" marker and an empty waypoint number.
        if (td.waypointId == 0){
            if (td.isVideo){
                result.put(BALLOON_ID_HOLDER, VIDEO_BALOON_ID);
            } else {
                result.put(BALLOON_ID_HOLDER, PICTURE_BALOON_ID);
            }
            result.put(PIC_IMG_HOLDER, IMG);
            result.put(WP_PIC_NR_HOLDER, "");
        } else {
            result.put(BALLOON_ID_HOLDER, WP_PIC_BALLOON_ID);
            result.put(PIC_IMG_HOLDER, PIC);
            // The suffix is the 1-based position with a leading dash, e.g. "-3" when the default
            // item is the third one the cursor returns.
            result.put(WP_PIC_NR_HOLDER, "-" + getDefaultMediaItemPosition(td.waypointId));
        }

        return result;
    }

    /**
     * Returns the 1-based position of the waypoint's default media item in the order getMediaItems
     * yields the items, matching by id. It falls back to 1 when the waypoint has no pictures, has
     * no default item, or the default is not found in the cursor.
     */
    private int getDefaultMediaItemPosition(int waypointId) {
        Waypoint w = PersistenceClient.getDaoFactory().getWaypointDao().getWaypoint(waypointId);
        if (w.getNumberOfPictures() > 0) {
            Picture defp = PersistenceClient.getDaoFactory().getMediaDao().getDefaultWaypointMediaItem(w.getTripId(), w.getId(), false);
            if (defp != null) {
                int index = 1;
                // The cursor is released in the finally block, also on the early return from
                // inside the loop.
                Cursor waypointPictures = PersistenceClient.getDaoFactory().getMediaDao().getMediaItems(w.getTripId(), w.getId());
                try {
                    while (waypointPictures.moveToNext()) {
                        Picture wpic = ObjectMapper.mapPicture(waypointPictures, false);
                        if (wpic.getId() == defp.getId()) {
                            return index;
                        }
                        ++index;
                    }
                } finally {
                    CleanupUtils.cleanupCursor(waypointPictures);
                }
            }
        }
        return 1;
    }
}
