package com.fenlatro.mobile.tripjournal.exporter;

/**
 * The name also prefixes the preference file and keys in AccountStorage.
 */
public enum ExportType {
    /**
     * Export type for Picasa web
     */
    PICASA,
    /**
     * Export type for Facebook
     */
    FACEBOOK,
    /**
     * Export type for Flickr
     */
    FLICKR,
    /**
     * Export type for Twitter
     */
    TWITTER,
    /**
     * Export type for Youtube
     */
    YOUTUBE;
}
