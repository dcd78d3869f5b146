/*
 * Stores an Account's credentials in private SharedPreferences, with one preferences file per
 * ExportType. Both the file name and every key are prefixed with the enum name, so PICASA uses the
 * file "PICASA_PREFERENCES_NAME" and the key "PICASA_USER_NAME", and services never overwrite each
 * other. save writes the fields, getAccount reads them back, and delete removes them for the same
 * type.
 */
package com.fenlatro.mobile.tripjournal.exporter;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenlatro.mobile.tripjournal.common.LoggingUtil;

public class AccountStorage {
    private static final String TAG = "AccountStorage";

    /**
     * The context is held for the object's lifetime and used on every call to open the per-type
     * preferences file.
     */
    private Context context;

    private static final String PREFERENCES_NAME = "_PREFERENCES_NAME";
    private static final String USER_NAME = "_USER_NAME";
    private static final String USER_ID = "_USER_ID";
    private static final String PASSWORD = "_PASSWORD";
    private static final String AUTHENTICATION_TOKEN = "_AUTHENTICATION_TOKEN";
    private static final String SECRET_KEY = "_SECRET_KEY";
    private static final String SESSION_KEY = "_SESSION_KEY";
    private static final String SESSION_EXPIRES = "_SESSION_EXPIRES";

    public AccountStorage(final Context context) {
        this.context = context;
    }

    /**
     * Only non-null fields are written. A null field does not clear a previously saved value, so
     * an old password or token survives a partial save; call delete first to reset.
     */
    public void save(final Account account, final ExportType exportType) {
        LoggingUtil.d(TAG, "Saving account to preferences....");
        SharedPreferences.Editor edit = context.getSharedPreferences(exportType.toString() + PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
        if (account.getUserName() != null) edit.putString(exportType.toString() + USER_NAME, account.getUserName());
        if (account.getUserId() != null) edit.putString(exportType.toString() + USER_ID, account.getUserId());
        if (account.getPassword() != null) edit.putString(exportType.toString() + PASSWORD, account.getPassword());

        if (account.getAuthenticationToken() != null)
            edit.putString(exportType.toString() + AUTHENTICATION_TOKEN, account.getAuthenticationToken());
        if (account.getSessionKey() != null)
            edit.putString(exportType.toString() + SESSION_KEY, account.getSessionKey());
        if (account.getSecretKey() != null)
            edit.putString(exportType.toString() + SECRET_KEY, account.getSecretKey());

        // The session expiry is stored as a long, unlike the other fields, which are strings.
        if (account.getSessionExpires() != null)
            edit.putLong(exportType.toString() + SESSION_EXPIRES, account.getSessionExpires());

        // commit writes synchronously, so the values are on disk before save returns.
        edit.commit();
    }

    /**
     * Removes all seven keys for this type but leaves the preferences file itself in place.
     */
    public void delete(final ExportType exportType) {
        LoggingUtil.d(TAG, "Removing account from preferences...");
        SharedPreferences.Editor edit = context.getSharedPreferences(exportType.toString() + PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
        edit.remove(exportType.toString() + USER_NAME);
        edit.remove(exportType.toString() + USER_ID);
        edit.remove(exportType.toString() + PASSWORD);
        edit.remove(exportType.toString() + AUTHENTICATION_TOKEN);
        edit.remove(exportType.toString() + SECRET_KEY);
        edit.remove(exportType.toString() + SESSION_KEY);
        edit.remove(exportType.toString() + SESSION_EXPIRES);
        edit.commit();
    }

    /**
     * Any string that was never saved comes back as null in the returned Account.
     */
    public Account getAccount(final ExportType exportType) {
        SharedPreferences preferences = context.getSharedPreferences(exportType.toString() + PREFERENCES_NAME, Context.MODE_PRIVATE);
        String authenticationToken = preferences.getString(exportType.toString() + AUTHENTICATION_TOKEN, null);
        String userName = preferences.getString(exportType.toString() + USER_NAME, null);
        String userID = preferences.getString(exportType.toString() + USER_ID, null);
        String password = preferences.getString(exportType.toString() + PASSWORD, null);
        String sessionKey = preferences.getString(exportType.toString() + SESSION_KEY, null);
        String secretKey = preferences.getString(exportType.toString() + SECRET_KEY, null);
        // An absent expiry reads as the default 0, and autoboxing turns that into a non-null Long,
        // so the Account always receives a number for this field.
        Long sessionExpires = preferences.getLong(exportType.toString() + SESSION_EXPIRES, 0);

        return new Account(userName, userID, password, authenticationToken, sessionKey,
                secretKey, sessionExpires != null ? sessionExpires : null);
    }
}
