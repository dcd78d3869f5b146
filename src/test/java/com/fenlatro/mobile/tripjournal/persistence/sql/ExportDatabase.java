package com.fenlatro.mobile.tripjournal.persistence.sql;

import org.robolectric.RuntimeEnvironment;

/**
 * Gives the export tests a fresh database: the providers' helper is static and outlives the
 * application of an earlier test.
 */
public final class ExportDatabase {

    private ExportDatabase() {
    }

    public static void reset() {
        if (ContentProviderBase.dbManager != null) {
            ContentProviderBase.dbManager.close();
        }
        ContentProviderBase.dbManager = new ContentProviderBase.DatabaseManager(RuntimeEnvironment.getApplication());
    }
}
