package com.fenlatro.mobile.tripjournal.model;

import java.util.Date;

/**
 * One point of a trip's route. Waypoints and media items are points of the route too.
 * Points sort by their creation time.
 */
public class Track implements Comparable<Track> {

    /**
     * Whether the point was recorded or entered by hand.
     */
    public enum TrackType {
        NOT_MANUAL, MANUAL
    }

    private int id;
    private int tripId;
    private int segmentId;
    private String name;
    private int zoomLevel;
    private int isSegmentBoundary;
    private TrackType trackType = TrackType.NOT_MANUAL;
    private Date created;
    private LocationData location;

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

    public int getSegmentId() {
        return segmentId;
    }

    public void setSegmentId(int segmentId) {
        this.segmentId = segmentId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    public void setZoomLevel(int zoomLevel) {
        this.zoomLevel = zoomLevel;
    }

    public int getIsSegmentBoundary() {
        return isSegmentBoundary;
    }

    public void setIsSegmentBoundary(int isSegmentBoundary) {
        this.isSegmentBoundary = isSegmentBoundary;
    }

    public TrackType getTrackType() {
        return trackType;
    }

    public void setTrackType(TrackType trackType) {
        this.trackType = trackType;
    }

    /**
     * Creation time, or null if unknown.
     */
    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    /**
     * The position, or null if the point has none.
     */
    public LocationData getLocation() {
        return location;
    }

    /**
     * Sets the position; the given object itself is kept. A location that is not valid leaves
     * the point without one.
     */
    public void setLocation(LocationData location, boolean valid) {
        this.location = valid ? location : null;
    }

    /**
     * Orders by creation time, points without one first.
     */
    @Override
    public int compareTo(Track another) {
        long time = created == null ? 0 : created.getTime();
        long otherTime = another.created == null ? 0 : another.created.getTime();
        return time < otherTime ? -1 : (time == otherTime ? 0 : 1);
    }
}
