/*
 * Fills the legacy contacts table with email rows and checks ContactsProvider's count, cursor and
 * createContact against them. Once Anna is saved through the ContactDao, both the count and the
 * cursor drop to Bob alone, so contacts already in the database are left out of the import.
 */
package com.fenlatro.mobile.tripjournal.emailexport.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Handler;
import android.provider.Contacts;

import com.fenlatro.mobile.tripjournal.model.Contact;
import com.fenlatro.mobile.tripjournal.persistence.ContactDao;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.persistence.sql.ExportDatabase;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Contacts come in from the phone's address book (the legacy contacts stand-in) through
 * ContactsProvider, as ContactsListActivity imports them: primary addresses only, each once.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsProviderTest {

    /**
     * Inserts one email row for the given person. Rows of one person share the person number, and
     * isprimary marks the address that counts.
     */
    private static void addressBook(Activity activity, int person, String name, String email, int primary) {
        ContentValues v = new ContentValues();
        v.put("person", person);
        v.put("name", name);
        v.put("display_name", name);
        v.put("data", email);
        v.put("kind", Contacts.KIND_EMAIL);
        v.put("isprimary", primary);
        activity.getContentResolver().insert(Contacts.ContactMethods.CONTENT_URI, v);
    }

    @Test
    public void primaryAddressesAreImportedOnce() {
        ExportDatabase.reset();
        Host.registerProviders();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Anna has two addresses, only one of them primary, and Carl has none. Of the four rows,
        // only Bob's and Anna's primary count, giving 2.
        addressBook(activity, 2, "Bob", "bob@example.org", 1);
        addressBook(activity, 1, "Anna Berg", "anna@example.org", 1);
        addressBook(activity, 1, "Anna Berg", "anna@work.example.org", 0);
        addressBook(activity, 3, "Carl", null, 1);
        ContactsProvider provider = new ContactsProvider();
        ContactDao contacts = PersistenceClient.getDaoFactory().getContactDao();
        assertEquals(2, provider.getNrContacts(activity));

        Cursor c = provider.getContactsCursor(activity, new ProgressDialog(activity), new Handler());
        assertEquals(2, c.getCount());
        // Anna's row comes first, though Bob's was inserted first.
        assertTrue(c.moveToFirst());
        Contact anna = provider.createContact(c);
        // The display name "Anna Berg" is split at the space into first and last name. The phone
        // id is her person number, 1.
        assertEquals("Anna", anna.getFirstName());
        assertEquals("Berg", anna.getLastName());
        assertEquals("anna@example.org", anna.getEmail());
        assertEquals(ContactType.ADDRESS_BOOK, anna.getType());
        assertEquals(1, anna.getContactPhoneId());
        // Saving Anna is what takes her out of the next count and cursor.
        contacts.saveContact(anna);

        assertEquals(1, provider.getNrContacts(activity));
        c = provider.getContactsCursor(activity, new ProgressDialog(activity), new Handler());
        assertEquals(1, c.getCount());
        assertTrue(c.moveToFirst());
        assertEquals("bob@example.org", provider.createContact(c).getEmail());
    }
}
