package com.fenlatro.mobile.tripjournal.model;

/**
 * A media item of a trip: a photo or a video, with its thumbnail.
 */
public class Picture extends Track {

    private boolean video;
    private String comment;
    private int waypointId = -1;
    private int fullSizeId;
    private byte[] data;
    private int miniThumbMagic;
    private int position;
    private int width;
    private int height;
    private int orientation;
    private boolean defaultForWaypoint;
    private boolean defaultForTrip;
    private boolean storeThumbInFile;
    private String thumbFile;

    public boolean isVideo() {
        return video;
    }

    public void setVideo(boolean video) {
        this.video = video;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * The waypoint the item belongs to; below 1 if it belongs to none.
     */
    public int getWaypointId() {
        return waypointId;
    }

    public void setWaypointId(int waypointId) {
        this.waypointId = waypointId;
    }

    /**
     * MediaStore id of the full-size image or video.
     */
    public long getFullSizeId() {
        return fullSizeId;
    }

    public void setFullSizeId(int fullSizeId) {
        this.fullSizeId = fullSizeId;
    }

    /**
     * Thumbnail bytes, or null if not loaded.
     */
    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public int getMiniThumbMagic() {
        return miniThumbMagic;
    }

    public void setMiniThumbMagic(int miniThumbMagic) {
        this.miniThumbMagic = miniThumbMagic;
    }

    /**
     * Position of the item in the trip.
     */
    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Rotation in degrees.
     */
    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    /**
     * Whether the item is wider than high once rotated by its orientation.
     */
    public boolean isLandscape() {
        boolean turned = orientation % 180 != 0;
        return turned ? height > width : width > height;
    }

    public boolean isDefaultForWaypoint() {
        return defaultForWaypoint;
    }

    public void setDefaultForWaypoint(boolean defaultForWaypoint) {
        this.defaultForWaypoint = defaultForWaypoint;
    }

    public boolean isDefaultForTrip() {
        return defaultForTrip;
    }

    public void setDefaultForTrip(boolean defaultForTrip) {
        this.defaultForTrip = defaultForTrip;
    }

    public boolean isStoreThumbInFile() {
        return storeThumbInFile;
    }

    public void setStoreThumbInFile(boolean storeThumbInFile) {
        this.storeThumbInFile = storeThumbInFile;
    }

    public String getThumbFile() {
        return thumbFile;
    }

    public void setThumbFile(String thumbFile) {
        this.thumbFile = thumbFile;
    }
}
