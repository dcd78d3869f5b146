/*
 * Plain holder of a waypoint's picture and note counts, its default picture's position, thumb
 * magic and counter, a note counter and a current flag. It adds only field accessors to the
 * inherited route-point data, and its setters store values as given without checking them against
 * each other.
 */
package com.fenlatro.mobile.tripjournal.model;

/**
 * A named stop of a trip, holding pictures and notes.
 */
public class Waypoint extends Track {

    /**
     * Counts are kept as set; nothing here checks them against the stored pictures or notes.
     */
    private int numberOfPictures;
    private int numberOfNotes;
    /**
     * Starts at -1, so a waypoint built without a default picture reports none until a position is
     * set.
     */
    private int defaultPicturePosition = -1;
    private int defaultPictureThumbMagic;
    private int defaultPictureCounter;
    private int defaultNoteCounter;
    private boolean current;

    /**
     * Creates a waypoint of the given trip.
     */
    public Waypoint(int tripId) {
        // The only constructor, so each waypoint gets its trip id at creation; the id goes through
        // the inherited setter.
        setTripId(tripId);
    }

    public int getNumberOfPictures() {
        return numberOfPictures;
    }

    public void setNumberOfPictures(int numberOfPictures) {
        this.numberOfPictures = numberOfPictures;
    }

    public int getNumberOfNotes() {
        return numberOfNotes;
    }

    public void setNumberOfNotes(int numberOfNotes) {
        this.numberOfNotes = numberOfNotes;
    }

    /**
     * Position in the trip of the waypoint's default picture, -1 if none.
     */
    public int getDefaultPicturePosition() {
        return defaultPicturePosition;
    }

    public void setDefaultPicturePosition(int defaultPicturePosition) {
        this.defaultPicturePosition = defaultPicturePosition;
    }

    public int getDefaultPictureThumbMagic() {
        return defaultPictureThumbMagic;
    }

    public void setDefaultPictureThumbMagic(int defaultPictureThumbMagic) {
        this.defaultPictureThumbMagic = defaultPictureThumbMagic;
    }

    public int getDefaultPictureCounter() {
        return defaultPictureCounter;
    }

    public void setDefaultPictureCounter(int defaultPictureCounter) {
        this.defaultPictureCounter = defaultPictureCounter;
    }

    public int getDefaultNoteCounter() {
        return defaultNoteCounter;
    }

    public void setDefaultNoteCounter(int defaultNoteCounter) {
        this.defaultNoteCounter = defaultNoteCounter;
    }

    public boolean isCurrent() {
        return current;
    }

    public void setCurrent(boolean current) {
        this.current = current;
    }
}
