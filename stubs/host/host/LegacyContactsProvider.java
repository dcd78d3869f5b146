/*
 * Stands in for the phone's legacy contacts provider (authority "contacts",
 * android.provider.Contacts.ContactMethods: content://contacts/contact_methods), which Robolectric
 * lacks. The rows live in an in-memory SQLite table, so the selections and sort order that
 * ContactsProvider passes are applied as the phone would.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * The contact methods (e-mail addresses) of the address book: _id, person, name, display_name,
 * data (the address), kind and isprimary.
 */
public class LegacyContactsProvider extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contact_methods (_id INTEGER PRIMARY KEY AUTOINCREMENT, person INTEGER, "
                + "name TEXT, display_name TEXT, data TEXT, kind INTEGER, isprimary INTEGER)");
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insertOrThrow("contact_methods", null, values));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query("contact_methods", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("contact_methods", selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update("contact_methods", values, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
