/*
 * Latitude and longitude value, built directly or by getInstance from a JSON object's "geo"
 * member. equals and hashCode compare the two coordinates bit-exactly.
 */
package com.teldalia;

import com.teldalia.org.json.JSONException;
import com.teldalia.org.json.JSONObject;

import java.io.Serializable;

/**
 * GeoLocation is an data class representing Latitude and Longitude
 */
public class GeoLocation implements Serializable {
    protected double latitude;
    protected double longitude;

    private static final long serialVersionUID = -4847567157651889935L;

    public GeoLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Returns null when "geo" is missing or JSON null. Only JSONException is wrapped in
     * TwitterException; a malformed coordinate string instead throws a runtime exception from the
     * array access or from parseDouble.
     */
    static GeoLocation getInstance(JSONObject json) throws TwitterException{
        try {
            GeoLocation location;
            if(!json.isNull("geo")){
                String coordinates = json.getJSONObject("geo").getString("coordinates");
                // Drops the first and last characters and splits on the comma. For example
                // "[37.5,-122.1]" becomes "37.5,-122.1", which gives latitude 37.5 and longitude
                // -122.1.
                String[] point = coordinates.substring(1, coordinates.length() - 1).split(",");
                location = new GeoLocation(Double.parseDouble(point[0]),
                        Double.parseDouble(point[1]));
            }else {
                location= null;
            }
            return location;
        }catch (JSONException jsone){
            throw new TwitterException(jsone);
        }
    }

    /**
     * return latitude of the location
     * @return latitude
     */
    public double getLatitude() {
        return latitude;
    }

    /**
     * return longitude of the location
     * @return longitude
     */
    public double getLongitude() {
        return longitude;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GeoLocation)) return false;

        GeoLocation that = (GeoLocation) o;

        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0.
        if (Double.compare(that.getLatitude(), latitude) != 0) return false;
        if (Double.compare(that.getLongitude(), longitude) != 0) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        // A zero coordinate hashes to 0. -0.0 also compares equal to +0.0, so it takes this branch
        // too. Other values fold the high and low 32 bits of their bit pattern together.
        temp = latitude != +0.0d ? Double.doubleToLongBits(latitude) : 0L;
        result = (int) (temp ^ (temp >>> 32));
        temp = longitude != +0.0d ? Double.doubleToLongBits(longitude) : 0L;
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "GeoLocationJSONImpl{" +
                "latitude=" + latitude +
                ", longitude=" + longitude +
                '}';
    }

}
