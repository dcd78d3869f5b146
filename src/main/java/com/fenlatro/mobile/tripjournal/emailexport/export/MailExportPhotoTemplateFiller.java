package com.fenlatro.mobile.tripjournal.emailexport.export;

import android.content.Context;

import com.fenlatro.mobile.tripjournal.emailexport.Exporter;
import com.fenlatro.mobile.tripjournal.exporter.ExportXmlPhotoTemplateFiller;
import com.fenlatro.mobile.tripjournal.model.Picture;

import java.util.Map;

public class MailExportPhotoTemplateFiller extends ExportXmlPhotoTemplateFiller {

    public MailExportPhotoTemplateFiller(Context context) {
        super(context);
    }

    @Override
    protected String[] getPhotoUrls(Picture photo) {
        // This is the static map that TripExporter.createPhotoMapping fills while photos are
        // copied into the archive. The lookup matches only if all three ids are equal, and a
        // waypoint id of zero also falls back to the default id.
        Map<TripExporter.PictureContext, String> map = TripExporter.getPictureMappings();
        String[] photoUrls = {"", ""};
        TripExporter.PictureContext photoMapping = new TripExporter.PictureContext();
        photoMapping.setTripId(photo.getTripId());
        photoMapping.setPictureId(photo.getId());
        // A photo without a waypoint (-1 or -100) was recorded under Exporter.DEFAULT_WAYPOINT_ID.
        photoMapping.setWaypointId(photo.getWaypointId() > 0 ? photo.getWaypointId() : Exporter.DEFAULT_WAYPOINT_ID);
        String picName = map.get(photoMapping);
        if (picName != null) {
            photoUrls[0] = "file://" + picName;
            photoUrls[1] = "file://" + picName;
        } else {
            photoUrls[0] = "";
            photoUrls[1] = "";
        }
        return photoUrls;
    }

}
