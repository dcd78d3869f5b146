/*
 * Mutable record that ties an exported item to its trip, waypoint or picture, and to the service,
 * account and remote reference of the export. It has no logic: each getter returns what its setter
 * last stored. In a new object the ids are 0, the flag is false, and the strings and export type
 * are null, so the record points at nothing until its fields are set.
 */
package com.fenlatro.mobile.tripjournal.model;

import com.fenlatro.mobile.tripjournal.exporter.ExportType;

/**
 * Record of one item (photo, video, trip or Facebook XML) exported to one service and account.
 */
public class MediaExport {

    /**
     * Own id of the record, separate from the trip, waypoint and picture ids below it.
     */
    private int id;
    private int tripId;
    private int waypointId;
    private int pictureId;
    /**
     * Set on its own; nothing here checks it against pictureId or waypointId.
     */
    private boolean defaultForWaypoint;
    private ExportType exportedTo;
    private String additionalInformation;
    private String exportAccount;
    /**
     * Any string is accepted; nothing here holds it to the four names in the getter's comment.
     */
    private String uploadType;
    /**
     * Stored as a plain int, so values other than the documented 1 and 0 are kept unchanged.
     */
    private int privacy;
    private String itemName;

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

    public int getWaypointId() {
        return waypointId;
    }

    public void setWaypointId(int waypointId) {
        this.waypointId = waypointId;
    }

    public int getPictureId() {
        return pictureId;
    }

    public void setPictureId(int pictureId) {
        this.pictureId = pictureId;
    }

    public boolean isDefaultForWaypoint() {
        return defaultForWaypoint;
    }

    public void setDefaultForWaypoint(boolean defaultForWaypoint) {
        this.defaultForWaypoint = defaultForWaypoint;
    }

    public ExportType getExportedTo() {
        return exportedTo;
    }

    public void setExportedTo(ExportType exportedTo) {
        this.exportedTo = exportedTo;
    }

    /**
     * Album URL or remote id, as the service gave it.
     */
    public String getAdditionalInformation() {
        return additionalInformation;
    }

    public void setAdditionalInformation(String additionalInformation) {
        this.additionalInformation = additionalInformation;
    }

    public String getExportAccount() {
        return exportAccount;
    }

    public void setExportAccount(String exportAccount) {
        this.exportAccount = exportAccount;
    }

    /**
     * PHOTO, VIDEO, TRIP or FACEBOOK_XML.
     */
    public String getUploadType() {
        return uploadType;
    }

    public void setUploadType(String uploadType) {
        this.uploadType = uploadType;
    }

    /**
     * 1 public, 0 private.
     */
    public int getPrivacy() {
        return privacy;
    }

    public void setPrivacy(int privacy) {
        this.privacy = privacy;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }
}
