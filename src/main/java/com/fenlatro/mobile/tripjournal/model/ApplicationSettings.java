/*
 * Plain holder of an application's name and version, both kept as text; each getter returns what
 * its setter last stored, or null before that.
 */
package com.fenlatro.mobile.tripjournal.model;

/**
 * The application's row of the Settings table.
 */
public class ApplicationSettings {

    private String appName;
    private String appVersion;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }
}
