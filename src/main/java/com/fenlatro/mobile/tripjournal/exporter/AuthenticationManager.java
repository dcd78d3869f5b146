/*
 * Contract for upload-service sessions: login returns a client of type T and may throw, alongside
 * isLoggedIn and logout.
 */
package com.fenlatro.mobile.tripjournal.exporter;

import android.content.Context;

public interface AuthenticationManager<T extends ItemUploadClient> {
    T login(final Context context, final boolean forceLogin) throws Exception;
    boolean isLoggedIn(final Context context);
    void logout(final Context context);
}
