/*
 * Mutable record of the running totals of a trip's route: last segment, point count, recording
 * time, distances and altitude range, linked to a trip by tripId. Boxed types let each figure be
 * null. In a new object every figure is null, while id and tripId start at 0. Nothing here
 * computes the figures; callers set each one.
 */
package com.fenlatro.mobile.tripjournal.model;

/**
 * Running figures of a trip's route. A null value is not known yet.
 */
public class TripStatistics {

    private int id;
    private int tripId;
    private Integer lastSegment;
    private Integer trackCount;
    private Long autoRouteTime;
    private Double autoRouteDistance;
    private Double distance;
    private Double distanceDown;
    private Double distanceUp;
    private Float minAltitude;
    private Float maxAltitude;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getTripId() {
        return tripId;
    }

    public void setTripId(int tripId) {
        this.tripId = tripId;
    }

    /**
     * Unboxing any of these getters' results into a primitive throws a NullPointerException while
     * the value is still null.
     */
    public Integer getLastSegment() {
        return lastSegment;
    }

    public void setLastSegment(Integer lastSegment) {
        this.lastSegment = lastSegment;
    }

    /**
     * Number of recorded route points.
     */
    public Integer getTrackCount() {
        return trackCount;
    }

    public void setTrackCount(Integer trackCount) {
        this.trackCount = trackCount;
    }

    /**
     * Recording time in milliseconds.
     */
    public Long getAutoRouteTime() {
        return autoRouteTime;
    }

    public void setAutoRouteTime(Long autoRouteTime) {
        this.autoRouteTime = autoRouteTime;
    }

    /**
     * Distance in metres along the recorded route.
     */
    public Double getAutoRouteDistance() {
        return autoRouteDistance;
    }

    public void setAutoRouteDistance(Double autoRouteDistance) {
        this.autoRouteDistance = autoRouteDistance;
    }

    /**
     * Distance in metres.
     */
    public Double getDistance() {
        return distance;
    }

    /**
     * The total, descent and climb are set separately; nothing here checks how they relate to one
     * another.
     */
    public void setDistance(Double distance) {
        this.distance = distance;
    }

    /**
     * Metres descended.
     */
    public Double getDistanceDown() {
        return distanceDown;
    }

    public void setDistanceDown(Double distanceDown) {
        this.distanceDown = distanceDown;
    }

    /**
     * Metres climbed.
     */
    public Double getDistanceUp() {
        return distanceUp;
    }

    public void setDistanceUp(Double distanceUp) {
        this.distanceUp = distanceUp;
    }

    public Float getMinAltitude() {
        return minAltitude;
    }

    /**
     * The minimum and maximum are set on their own, so nothing here keeps minAltitude at or below
     * maxAltitude.
     */
    public void setMinAltitude(Float minAltitude) {
        this.minAltitude = minAltitude;
    }

    public Float getMaxAltitude() {
        return maxAltitude;
    }

    public void setMaxAltitude(Float maxAltitude) {
        this.maxAltitude = maxAltitude;
    }
}
