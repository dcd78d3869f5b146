/*
 * Mutable record of one trip: its name, dates, state, per-kind counters, default-picture details,
 * sizes and import status. The state is a plain int read against the two constants. isOpen is true
 * only when the state equals STATE_OPEN, so any other stored value reads as not open, not just
 * STATE_ARCHIVED. A new trip starts open and native, with its default picture position at -1 and
 * every other number at 0.
 */
package com.fenlatro.mobile.tripjournal.model;

import com.fenlatro.mobile.tripjournal.trip.TripImportStatus;

import java.util.Date;

/**
 * A trip: an open one is being recorded, an archived one has ended.
 */
public class Trip {

    /** State of the trip being recorded. */
    public static final int STATE_OPEN = 0;
    /** State of an ended trip. */
    public static final int STATE_ARCHIVED = 1;

    private int id;
    private String name;
    /**
     * Four separate counters for pictures, videos, waypoints and notes; each is set and read on
     * its own, and nothing in this class increments them.
     */
    private int defaultPictureCounter;
    private int defaultVideoCounter;
    private int defaultWaypointCounter;
    private int defaultNoteCounter;
    /**
     * Both dates are stored and returned by reference, so changing a returned Date also changes
     * the trip.
     */
    private Date startDate;
    private Date endDate;
    private int state = STATE_OPEN;
    private int defaultPictureThumbMagic;
    /**
     * Stored counts, not worked out from any other field; the caller keeps them in step with the
     * trip's contents.
     */
    private int numberOfPictures;
    private int numberOfWaypoints;
    /**
     * Starts at -1 rather than at Java's default of 0.
     */
    private int defaultPicturePosition = -1;
    private TripImportStatus importStatus = TripImportStatus.NATIVE;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getDefaultPictureCounter() {
        return defaultPictureCounter;
    }

    public void setDefaultPictureCounter(int defaultPictureCounter) {
        this.defaultPictureCounter = defaultPictureCounter;
    }

    public int getDefaultVideoCounter() {
        return defaultVideoCounter;
    }

    public void setDefaultVideoCounter(int defaultVideoCounter) {
        this.defaultVideoCounter = defaultVideoCounter;
    }

    public int getDefaultWaypointCounter() {
        return defaultWaypointCounter;
    }

    public void setDefaultWaypointCounter(int defaultWaypointCounter) {
        this.defaultWaypointCounter = defaultWaypointCounter;
    }

    public int getDefaultNoteCounter() {
        return defaultNoteCounter;
    }

    public void setDefaultNoteCounter(int defaultNoteCounter) {
        this.defaultNoteCounter = defaultNoteCounter;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    /**
     * End date, null while the trip is open.
     */
    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /**
     * STATE_OPEN or STATE_ARCHIVED.
     */
    public int getState() {
        return state;
    }

    /**
     * Takes any int without a check; for example, setState(2) makes isOpen return false even
     * though 2 is neither constant.
     */
    public void setState(int state) {
        this.state = state;
    }

    /**
     * Whether the trip is still being recorded.
     */
    public boolean isOpen() {
        return state == STATE_OPEN;
    }

    public int getDefaultPictureThumbMagic() {
        return defaultPictureThumbMagic;
    }

    public void setDefaultPictureThumbMagic(int defaultPictureThumbMagic) {
        this.defaultPictureThumbMagic = defaultPictureThumbMagic;
    }

    public int getNumberOfPictures() {
        return numberOfPictures;
    }

    public void setNumberOfPictures(int numberOfPictures) {
        this.numberOfPictures = numberOfPictures;
    }

    public int getNumberOfWaypoints() {
        return numberOfWaypoints;
    }

    public void setNumberOfWaypoints(int numberOfWaypoints) {
        this.numberOfWaypoints = numberOfWaypoints;
    }

    public int getDefaultPicturePosition() {
        return defaultPicturePosition;
    }

    public void setDefaultPicturePosition(int defaultPicturePosition) {
        this.defaultPicturePosition = defaultPicturePosition;
    }

    /**
     * Whether the trip was recorded here or imported.
     */
    public TripImportStatus getImportStatus() {
        return importStatus;
    }

    public void setImportStatus(TripImportStatus importStatus) {
        this.importStatus = importStatus;
    }
}
