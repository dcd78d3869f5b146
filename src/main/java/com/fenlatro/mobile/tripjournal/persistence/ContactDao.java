/*
 * Declares contact storage: cursors over all contacts and over those used by a trip, loading,
 * saving and deleting a single contact, and counts of imported, address-book-imported and
 * trip-used contacts.
 */
package com.fenlatro.mobile.tripjournal.persistence;

import android.database.Cursor;

import com.fenlatro.mobile.tripjournal.model.Contact;

public interface ContactDao {

	public abstract Cursor getContacts();

	public abstract Cursor getUsedContactsForTrip(int TripId);

	public abstract Contact getContact(int id);

	/**
	 * Returns a Contact rather than void, so callers can use the object handed back after saving.
	 */
	public abstract Contact saveContact(Contact contact);

	public abstract void deleteContact(Contact contact);

	public abstract int getAddressBookImportedContactsCount();

	public abstract int getImportedContactsCount();

	public abstract void deleteUsedContactsForTrip(int tripId);
	
	public abstract int getUsedContactsCount(int tripId);

}
