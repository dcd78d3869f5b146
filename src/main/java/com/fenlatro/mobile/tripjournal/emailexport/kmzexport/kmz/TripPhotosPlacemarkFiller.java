/*
 * Builds the placemark values for one picture or video, using the shared
 * "kml/PlacemarkTemplate.xml" template. The picture's isVideo flag selects the balloon id and the
 * icon style. The number comes from the picture's TrackDescriptor in the id2index map, which is
 * also handed to the description filler. The point and the description are each rendered by a
 * nested filler into a byte buffer and decoded to a string.
 */
package com.fenlatro.mobile.tripjournal.emailexport.kmzexport.kmz;

import android.content.Context;

import com.fenlatro.mobile.tripjournal.common.EncodingUtils;
import com.fenlatro.mobile.tripjournal.exporter.TemplateFiller;
import com.fenlatro.mobile.tripjournal.model.Picture;
import com.fenlatro.mobile.tripjournal.model.Trip;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Fills the placemark for the photos
 */
public class TripPhotosPlacemarkFiller extends TemplateFiller<Picture> {

    private static final String PICTURE_BALOON_ID = "uniquePhotoMarkId";
    private static final String VIDEO_BALOON_ID = "uniqueVideoMarkId";
    private static final String BALLOON_ID_HOLDER = "{{__BALLOON_ID_TYPE__}}";
    private static final String NR_HOLDER = "{{__NR__}}";
    private static final String NAME_HOLDER = "{{__NAME__}}";
    private static final String ICONSTYLE_HOLDER = "{{__ICONSTYLE__}}";
    private static final String POINT_HOLDER = "{{__POINT__}}";
    private static final String DESCRIPTION_HOLDER = "{{__DESCRIPTION__}}";

    private static final String PLACEMARK_PHOTO_ICON = "placemarkPhotoIcon";
    private static final String PLACEMARK_VIDEO_ICON = "placemarkVideoIcon";
    private PlacemarkDescriptionFiller descriptionFiller;
    /**
     * Maps picture ids to descriptors; getValues expects an entry for each picture it is given.
     */
    private Map<Integer,TrackDescriptor> id2index;
    private PlacemarkPointFiller placemarkPointFiller;

    public TripPhotosPlacemarkFiller(Context context, Map<Integer, TrackDescriptor> id2index, Trip trip) {
        super(context);
        this.descriptionFiller = new PlacemarkDescriptionFiller(context, id2index);
        this.placemarkPointFiller = new PlacemarkPointFiller(context);
        this.id2index = id2index;
    }

    @Override
    protected String[] getPlaceHolderNames() {
        return new String[]{BALLOON_ID_HOLDER, NR_HOLDER, NAME_HOLDER, ICONSTYLE_HOLDER, POINT_HOLDER, DESCRIPTION_HOLDER};
    }

    @Override
    protected String getTemplateName() {
        return "kml/PlacemarkTemplate.xml";
    }

    @Override
    public Map<String, String> getValues(Picture picture) throws ExportException {
        Map<String, String> result = new HashMap<String, String>();

        if (picture.isVideo()){
            result.put(BALLOON_ID_HOLDER, VIDEO_BALOON_ID);
        } else {
            result.put(BALLOON_ID_HOLDER, PICTURE_BALOON_ID);
        }
        result.put(NAME_HOLDER, picture.getName());
        TrackDescriptor pictureDescriptor = id2index.get(picture.getId());
        // The placemark number is the descriptor's trackIndex, the same field RouteImageBarFiller
        // writes as its bar id.
        result.put(NR_HOLDER, "" + pictureDescriptor.trackIndex);

        if (picture.isVideo()){
            result.put(ICONSTYLE_HOLDER, PLACEMARK_VIDEO_ICON);
        } else {
            result.put(ICONSTYLE_HOLDER, PLACEMARK_PHOTO_ICON);
        }

        // Without a location no point value is put in the map at all, whereas the notes filler
        // puts an empty string.
        if (picture.getLocation() != null){
            result.put(POINT_HOLDER, extractCoordinates(picture));
        }
        result.put(DESCRIPTION_HOLDER, extractDescription(picture));

        return result;
    }

    /**
     * Renders the point template for the picture and decodes the bytes; it is called only when the
     * picture has a location.
     */
    private String extractCoordinates(Picture picture) throws ExportException {
        ByteArrayOutputStream bsOuputStream = new ByteArrayOutputStream(8192);
        placemarkPointFiller.fillValues(bsOuputStream, picture, DUMMY_PROGRESS);

        return EncodingUtils.decode(bsOuputStream.toByteArray());
    }

    /**
     * Renders the description template, whose filler shares id2index, and decodes the bytes the
     * same way.
     */
    private String extractDescription(Picture picture) throws ExportException {
        ByteArrayOutputStream bsOuputStream = new ByteArrayOutputStream(8192);
        descriptionFiller.fillValues(bsOuputStream, picture, DUMMY_PROGRESS);

        return EncodingUtils.decode(bsOuputStream.toByteArray());
    }
}
