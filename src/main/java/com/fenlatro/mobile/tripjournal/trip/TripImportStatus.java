package com.fenlatro.mobile.tripjournal.trip;

/**
 * Whether a trip was recorded on this phone or imported from an archive. Stored by name.
 */
public enum TripImportStatus {
    NATIVE, IMPORTED
}
