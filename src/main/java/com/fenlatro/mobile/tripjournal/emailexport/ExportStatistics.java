/*
 * Estimates the size in bytes of a trip export archive from fixed per-template byte sizes. The
 * static factory reads a trip's waypoints, waypoint pictures, trip media items and track points
 * from the database into the package fields. The getters turn those counts into photo, route and
 * text estimates, each scaled by an assumed zip compression ratio, and getTotalSize adds the three
 * together.
 */
package com.fenlatro.mobile.tripjournal.emailexport;

import android.database.Cursor;

import com.fenlatro.mobile.tripjournal.common.CleanupUtils;
import com.fenlatro.mobile.tripjournal.model.Waypoint;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.persistence.sql.ObjectMapper;

public class ExportStatistics {
    private static final float DocumentTemplateSize = 405;
    private static final float ScreenOverlaysTemplateSize = 235;
    private static final float StylesTemplateSizeSize = 6 * 1024;
    private static final float WaypointFolderTemplateSize = 208;
    private static final float TripLengthTemplateSize = 132;
    private static final float PicLeftImageBarTemplateSize = 180;
    private static final float WaypointPicBarTemplateSize = 206;
    private static final float PlacemarkTemplateSize = 26 * 1024;
    private static final float PhotoFolderTemplateSize = 181;
    private static final float PhotoImageBarTemplateSize = 571;
    private static final float RouteFolderTemplateSize = 200;
    private static final float RouteDescriptionTemplateSize = 11 * 1024;
    private static final float RouteImageBarPictureTemplate = 542;
    private static final float RoutePlacemarkTemplateSize = 398;
    private static final float LineStringTemplateSize = 157;
    private static final int PlacemarkPhotoDefSize = 25 * 1024;
    private static final int DefaultPlacemarkPhotoDefSize = 308;
    
    private static final int RoutePointEntrySize = 100;
    /**
     * Text is assumed to shrink to a fifth of its size in the zip, while JPEG images grow
     * slightly.
     */
    private static final float ZipCompresitionRatioForText = 0.2f;
    private static final float ZipCompresitionRatioForImage = 1.04f;
    private static final int KMLStaticImagesSize = 1310720;
    
    public static final int KB = 1024;
    public static final int MB = KB * 1024;

    /**
     * Counts filled by getExportStatistics; all stay zero on a new instance, which gives the
     * fixed-size minimum estimate.
     */
    int routeEntries = 0;    
    int waypointPictures = 0;
    int tripMediaItems = 0;
    int waypointNumber = 0;
    int defaultWaypointPictures = 0;
    
    /**
     * With 1000 track points and no waypoints or media: (1000*100 + 2*398) * 0.2 = 20159.2, which
     * rounds to 20159.
     */
    public int getRouteSize(){
        return Math.round((routeEntries * RoutePointEntrySize + 
                           2 * RoutePlacemarkTemplateSize +
                           (waypointNumber + tripMediaItems) * (PlacemarkTemplateSize +
                                                                RouteImageBarPictureTemplate +
                                                                LineStringTemplateSize)) * ZipCompresitionRatioForText);
    }
    
    /**
     * The fixed templates alone total 18769 bytes, giving 3754 after the 0.2 ratio. The waypoint
     * and media bar terms grow with the square of their counts, so 10 waypoints add 10*10*206
     * bytes before compression.
     */
    public int getTextSize(){
        
        return Math.round((DocumentTemplateSize + 
                           ScreenOverlaysTemplateSize +
                           StylesTemplateSizeSize +
                           TripLengthTemplateSize +
                           WaypointFolderTemplateSize +
                           PhotoFolderTemplateSize +
                           RouteFolderTemplateSize +
                           RouteDescriptionTemplateSize +
                           (waypointPictures + tripMediaItems) * PicLeftImageBarTemplateSize +
                           waypointNumber * waypointNumber * WaypointPicBarTemplateSize +
                           tripMediaItems * tripMediaItems * PhotoImageBarTemplateSize) * ZipCompresitionRatioForText);
    }
    
    /**
     * The static images are always counted: with no pictures at all, 1310720 * 1.04 rounds to
     * 1363149. Each waypoint without pictures costs the small default definition instead of a full
     * photo definition.
     */
    public int getPhotoSize(){
        return Math.round((defaultWaypointPictures * DefaultPlacemarkPhotoDefSize + 
                           KMLStaticImagesSize + 
                           (waypointPictures + tripMediaItems) * PlacemarkPhotoDefSize) * ZipCompresitionRatioForImage);
    }
    
    public int getTotalSize(){
        return getPhotoSize() + getRouteSize() + getTextSize();
    }
    
    
    /**
     * The three queries run one after another, and each cursor is released in its finally block
     * even when mapping a row throws.
     */
    public static ExportStatistics getExportStatistics(int tripId){
        ExportStatistics result = new ExportStatistics();
        Cursor waypoints = null;
        try{
            waypoints = PersistenceClient.getDaoFactory().getWaypointDao().getWaypoints(tripId);
            
            while (waypoints.moveToNext()){
                Waypoint waypoint = ObjectMapper.mapWaypoint(waypoints);
                // A waypoint with pictures adds its picture count, and one with none counts once
                // as using the default picture; every waypoint raises waypointNumber either way.
                if (waypoint.getNumberOfPictures() > 0 ){
                    result.waypointPictures += waypoint.getNumberOfPictures();
                }
                else{
                    result.defaultWaypointPictures++;
                }
                
                result.waypointNumber++;
            }
            
        }finally{
            CleanupUtils.cleanupCursor(waypoints);
        }
        
        Cursor tripPictures = null;
        try{
            tripPictures = PersistenceClient.getDaoFactory().getMediaDao().getTripMediaItems(tripId);
            if (tripPictures.getCount() > 0){
                result.tripMediaItems = tripPictures.getCount(); 
            }
        }finally{
            CleanupUtils.cleanupCursor(tripPictures);
        }
        
        // The track count is added onto the zero start, so routeEntries ends up equal to the
        // number of track points.
        result.routeEntries += PersistenceClient.getDaoFactory().getTrackDao().getTrackCount(tripId);
        
        return result;
    }
}
