package com.fenlatro.mobile.tripjournal.menu;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;

import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournallite.R;

/**
 * Manages all preferences associated with Release Notes. Also retrieves the current version.
 */
public class ReleaseNotesManager {
    
    /**
     * The default application name, prepended to the version information in the release notes title.
     */
    private static final String TRIP_JOURNAL_DEFAULT_RELEASE_VERSION = "Trip Journal ";

    /**
     * The name of the preferences file that holds that whether or not to display release notes.
     */
	private static final String DISPLAY_RELEASE_NOTES_PREFERENCES_NAME = "RELEASE_NOTES_PREFERENCE";

	/**
	 * The name of the preferences file that holds that version code associated with this application.
	 */
	private static final String VERSION_CODE_PREFERENCES_NAME = "VERSION_CODE_PREFERENCE";

	/**
     * The display release notes flag.
     */
    private static final String DISPLAY_RELEASE_NOTES = "DISPLAY_RELEASE_NOTES";
    
    /**
     * The version code for the application which increments on every upgrade.
     */
    private static final String VERSION_CODE = "VERSION_CODE";
    
    /**
     * The Android context used for retrieving Preference files and Release Notes information.
     */
    private Context context;

    /**
     * Constructs a new ReleaseNotesManager with the provided context to access the release notes
     * and version information.
     * @param releaseNotesContext The context.
     */
    public ReleaseNotesManager(final Context releaseNotesContext) {
        this.context = releaseNotesContext;
    }

    /**
     * Sets the {@value #DISPLAY_RELEASE_NOTES} preference to false.
     */
    public void updateDisplayReleaseNotes() {
        // The flag and the version code live in two separate preference files, so
        // removePreferences has to clear both.
        SharedPreferences displayReleaseNotesPrefs = context.getSharedPreferences(DISPLAY_RELEASE_NOTES_PREFERENCES_NAME,
                Activity.MODE_PRIVATE);

        // commit writes synchronously on the calling thread. Its boolean result is not checked.
        Editor displayReleaseNotesEditor = displayReleaseNotesPrefs.edit();

        // sets the display release notes to false.
        displayReleaseNotesEditor.putBoolean(DISPLAY_RELEASE_NOTES, false);

        // flush the preferences to disk
        displayReleaseNotesEditor.commit();
        
        LoggingUtil.d("ReleaseNotesManager", "Setting the display release notes flag to false...");
    }

    /**
     * Gets the current value of the {@value #DISPLAY_RELEASE_NOTES} preference.
     * @return true if the values are to be displayed, false otherwise.
     */
    public boolean shouldDisplayReleaseNotes() {

        SharedPreferences displayReleaseNotesPrefs = context.getSharedPreferences(DISPLAY_RELEASE_NOTES_PREFERENCES_NAME,
                Activity.MODE_PRIVATE);

        // Defaults to true, so notes show on a fresh install or after removePreferences until
        // updateDisplayReleaseNotes stores false.
        boolean displayReleaseNotes = displayReleaseNotesPrefs.getBoolean(DISPLAY_RELEASE_NOTES, true);

        return displayReleaseNotes;
    }

    /**
     * Gets the release notes based on the application name and version information.
     * @return a string array where element 0 is the title of the View Release Notes dialog and element 1 is the actual release Message.
     */
    public String[] getReleaseNotes() {
        String[] releaseNotes = new String[2];
        // The title is the prefix plus the version name; for example, versionName "1.2" gives
        // "Trip Journal 1.2".
        releaseNotes[0] = TRIP_JOURNAL_DEFAULT_RELEASE_VERSION
                + getApplicationVersion();
        releaseNotes[1] = context.getString(R.string.Release_notes);
        return releaseNotes;
    }

    /**
     * Obtains the application version name from the package information.
     * @return the application version.
     */
    public String getApplicationVersion() {
        // On success the manifest versionName is returned as is, without the prefix, and it may be
        // null if the manifest declares none. The prefix string is returned only when this
        // package's info cannot be found.
        String version = TRIP_JOURNAL_DEFAULT_RELEASE_VERSION;
        try {
            // Access the package manager (requires getPackageName call) to
            // retrieve application meta data from the manifest.
            PackageInfo packInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);

            // Once the application info is obtained, we can retrieve versionName.
            String versionName = packInfo.versionName;

            version = versionName;
        } catch (NameNotFoundException e) {
            // continue on and keep the default name.
        }
        return version;
    }
    
    /**
     * Obtains the version code stored in preferences.
     * @return the version code stored in preferences.
     */
    public int getVersionCodeFromPreferences() {
    	SharedPreferences versionCodePrefs = context.getSharedPreferences(VERSION_CODE_PREFERENCES_NAME,
                Activity.MODE_PRIVATE);

        // Returns 0 when nothing is stored, so any positive installed version code compares
        // greater and a first run reports an update.
        int versionCode = versionCodePrefs.getInt(VERSION_CODE, 0);
        
        return versionCode;
    	
    }
    
    /**
     * Obtains true or false if there is a version update available; that is, if the version
     * code in the application is greater than the version code stored in preferences.
     * @return true if the version code of the application has increased, false otherwise.
     */
    public boolean isUpdateAvailable() {
    	// Compares the installed version code with the last one recorded by
    	// updateApplicationVersion. Stored 5 and installed 6 gives true; equal codes give false.
    	int applicationVersionCode = getApplicationVersionCode();
    	
    	int versionCodeInPreferences = getVersionCodeFromPreferences();
    	
    	return applicationVersionCode > versionCodeInPreferences;
    }
    
    /**
     * Retrieves the Version Code of this Application.
     * @return the version code for this application.
     */
    private int getApplicationVersionCode() {
        // Stays 0 if the lookup fails, and 0 never exceeds the default stored value, so
        // isUpdateAvailable then reports false.
        int versionCode = 0;
        try {
            // Access the package manager (requires getPackageName call) to
            // retrieve application meta data from the manifest.
            PackageInfo packInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);

            // retrieve the version code field.
            versionCode = packInfo.versionCode;

        } catch (NameNotFoundException e) {
            // continue on and display no version information.
        }
        return versionCode;
    }
    
    /**
     * Updates the version code in preferences with the current version code.
     */
    public void updateApplicationVersion() {
        SharedPreferences versionCodePrefs = context.getSharedPreferences(VERSION_CODE_PREFERENCES_NAME,
                Activity.MODE_PRIVATE);

        // Records the current code, so isUpdateAvailable stays false until the installed version
        // code rises again.
        Editor versionCodeEditor = versionCodePrefs.edit();

        // sets the version code in preferences to the current application version code
        versionCodeEditor.putInt(VERSION_CODE, getApplicationVersionCode());

        // flush the preferences to disk
        versionCodeEditor.commit();
        
        LoggingUtil.d("ReleaseNotesManager", "Writing the version code into preferences...");
    	
    }
    
    /**
     * Removes the preferences for the releasenotes.
     */
    public void removePreferences() {
    	// Clearing both keys restores first-run behaviour: shouldDisplayReleaseNotes returns true
    	// and the stored code reads 0, so an update is reported again.
    	SharedPreferences displayReleaseNotesPrefs = context.getSharedPreferences(DISPLAY_RELEASE_NOTES_PREFERENCES_NAME,
                Activity.MODE_PRIVATE);

        Editor displayReleaseNotesEditor = displayReleaseNotesPrefs.edit();
        displayReleaseNotesEditor.remove(DISPLAY_RELEASE_NOTES);
        displayReleaseNotesEditor.commit();
    	
        SharedPreferences versionCodePrefs = context.getSharedPreferences(VERSION_CODE_PREFERENCES_NAME,
                Activity.MODE_PRIVATE);
        Editor versionCodeEditor = versionCodePrefs.edit();
        versionCodeEditor.remove(VERSION_CODE);
        versionCodeEditor.commit();
    }
}
