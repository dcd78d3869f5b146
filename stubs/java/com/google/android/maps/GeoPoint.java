// Stand-in for com.google.android.maps.GeoPoint of the Google APIs add-on (maps.jar, the map
// renderer), which no registry serves. Only the members the project calls.
package com.google.android.maps;

/**
 * A point on the map in micro-degrees (degrees * 1E6).
 */
public class GeoPoint {

    private final int latitudeE6;
    private final int longitudeE6;

    /**
     * Creates a point from latitude and longitude in micro-degrees.
     */
    public GeoPoint(int latitudeE6, int longitudeE6) {
        this.latitudeE6 = latitudeE6;
        this.longitudeE6 = longitudeE6;
    }

    /** Latitude in micro-degrees. */
    public int getLatitudeE6() {
        return latitudeE6;
    }

    /** Longitude in micro-degrees. */
    public int getLongitudeE6() {
        return longitudeE6;
    }
}
