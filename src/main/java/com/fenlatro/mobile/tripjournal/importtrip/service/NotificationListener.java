package com.fenlatro.mobile.tripjournal.importtrip.service;

/**
 * Receives the progress of a trip import, on the thread of the handler that the import is given.
 */
public interface NotificationListener {

    /**
     * The item being imported.
     */
    void onProgressTextChanged(String progressText);

    /**
     * The share of the import done, in percent; 100 ends the import.
     */
    void onProgressPercentageChanged(int progressPercentage);
}
