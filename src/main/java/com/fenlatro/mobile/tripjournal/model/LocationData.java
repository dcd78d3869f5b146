package com.fenlatro.mobile.tripjournal.model;

import android.location.Location;
import android.location.LocationManager;

import com.google.android.maps.GeoPoint;

/**
 * A position. Latitude and longitude are kept in micro-degrees (degrees * 1E6), altitude and
 * accuracy in whole metres, as the database stores them.
 */
public class LocationData {

    private int accuracy;
    private int geoLatitude;
    private int geoLongitude;
    private int geoAltitude;
    private String signalType = LocationManager.GPS_PROVIDER;
    private String city;
    private String street;
    private String country;

    /**
     * Creates an empty position.
     */
    public LocationData() {
    }

    /**
     * Copies a fix of the location manager.
     */
    public LocationData(Location location) {
        geoLatitude = (int) Math.round(location.getLatitude() * 1E6);
        geoLongitude = (int) Math.round(location.getLongitude() * 1E6);
        geoAltitude = (int) Math.round(location.getAltitude());
        accuracy = Math.round(location.getAccuracy());
        if (location.getProvider() != null) {
            signalType = location.getProvider();
        }
    }

    /** Latitude in degrees. */
    public float getLatitude() {
        return (float) (geoLatitude / 1E6);
    }

    public void setLatitude(float latitude) {
        geoLatitude = (int) Math.round(latitude * 1E6);
    }

    /** Longitude in degrees. */
    public float getLongitude() {
        return (float) (geoLongitude / 1E6);
    }

    public void setLongitude(float longitude) {
        geoLongitude = (int) Math.round(longitude * 1E6);
    }

    /** Altitude in metres. */
    public float getAltitude() {
        return geoAltitude;
    }

    public int getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(int accuracy) {
        this.accuracy = accuracy;
    }

    public int getGeoLatitude() {
        return geoLatitude;
    }

    public void setGeoLatitude(int geoLatitude) {
        this.geoLatitude = geoLatitude;
    }

    public int getGeoLongitude() {
        return geoLongitude;
    }

    public void setGeoLongitude(int geoLongitude) {
        this.geoLongitude = geoLongitude;
    }

    public int getGeoAltitude() {
        return geoAltitude;
    }

    public void setGeoAltitude(int geoAltitude) {
        this.geoAltitude = geoAltitude;
    }

    /**
     * The provider of the fix, "gps" unless set.
     */
    public String getSignalType() {
        return signalType;
    }

    public void setSignalType(String signalType) {
        this.signalType = signalType;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    /**
     * A fix of the location manager at this position.
     */
    public Location toLocation() {
        Location location = new Location(signalType);
        location.setLatitude(geoLatitude / 1E6);
        location.setLongitude(geoLongitude / 1E6);
        location.setAltitude(geoAltitude);
        location.setAccuracy(accuracy);
        return location;
    }

    /**
     * The map point of this position.
     */
    public GeoPoint toGeoPoint() {
        return new GeoPoint(geoLatitude, geoLongitude);
    }

    /**
     * Distance in metres to another position.
     */
    public float distanceTo(LocationData other) {
        float[] results = new float[1];
        Location.distanceBetween(geoLatitude / 1E6, geoLongitude / 1E6,
                other.geoLatitude / 1E6, other.geoLongitude / 1E6, results);
        return results[0];
    }
}
