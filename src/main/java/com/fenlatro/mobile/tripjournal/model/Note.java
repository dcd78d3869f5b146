/*
 * Mutable holder of a note's text, creation time, owning trip and waypoint ids, and optional image
 * bytes, with nothing beyond plain getters and setters.
 */
package com.fenlatro.mobile.tripjournal.model;

import java.util.Date;

/**
 * A text note of a trip or of one of its waypoints.
 */
public class Note {

    private int id;
    /**
     * The Date and the image array are kept and returned as the same objects, so changing either
     * one from outside also changes the note.
     */
    private Date created;
    private int tripId;
    private int waypointId;
    private String text;
    private byte[] image;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public int getTripId() {
        return tripId;
    }

    public void setTripId(int tripId) {
        this.tripId = tripId;
    }

    public int getWaypointId() {
        return waypointId;
    }

    public void setWaypointId(int waypointId) {
        this.waypointId = waypointId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public byte[] getImage() {
        return image;
    }

    public void setImage(byte[] image) {
        this.image = image;
    }
}
