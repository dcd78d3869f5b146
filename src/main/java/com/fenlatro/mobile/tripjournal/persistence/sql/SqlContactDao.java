package com.fenlatro.mobile.tripjournal.persistence.sql;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.fenlatro.mobile.tripjournal.emailexport.contacts.ContactType;
import com.fenlatro.mobile.tripjournal.model.Contact;
import com.fenlatro.mobile.tripjournal.persistence.ContactDao;

import java.util.List;

/**
 * Contact DAO over the contact content provider. Trip membership is stored in TripIds as trip ids,
 * each followed by "|".
 */
public class SqlContactDao extends BaseSqlDao implements ContactDao{

	SqlContactDao(ContentResolver contentResolver) {
		super(contentResolver);
	}

	/**
	 * Get list of contacts.
	 *
	 * Contacts are ordered by display name.
	 *
	 * @return cursor over list of contacts
	 */
	@Override
	public Cursor getContacts() {
		Uri uri = ContentProviderBase.ContactMetadata.CONTENT_URI;
		// COLLATE LOCALIZED sorts display names according to the device locale.
		return contentResolver.query(uri, null, null, null, "DisplayName COLLATE LOCALIZED");
	}


	/**
	 * Saves contact to storage.
	 *
	 * @param contact contact to be saved
	 *
	 * @return saved contact
	 */
	@Override
	public Contact saveContact(Contact contact) {

		ContentValues values = new ContentValues();
		values.put("FirstName", contact.getFirstName());
		values.put("LastName", contact.getLastName());
		values.put("Email", contact.getEmail());
		values.put("DisplayName", contact.getDisplayName());
		values.put("Type", contact.getType().toString());
		values.put("TripIds", createTripIdsList(contact.getTripIds(), contact.getCurrentTripId()));
		values.put("ContactPhoneId", contact.getContactPhoneId());

		// The id is appended even for a new contact. For an id of 0 or below, insert replaces this
		// URI with the one it returns.
		Uri contactUri = ContentUris.withAppendedId(ContentProviderBase.ContactMetadata.CONTENT_URI, contact.getId());
		if (contact.getId() > 0) {
			contentResolver.update(contactUri, values, null, null);
		} else {
			contactUri = contentResolver.insert(contactUri, values);
		}

		// The last segment of either URI is the row id, so an update keeps the contact's existing
		// id.
		int contactId = Integer.parseInt(contactUri.getLastPathSegment());
		contact.setId(contactId);
		return contact;
	}

	/**
	 * Creates string containing ids list.
	 *
	 * @param tripIdsList ids of trips the contact is already used for
	 * @param currentTripId id of current trip
	 * @return string with trip ids
	 */
	private String createTripIdsList(List<Integer> tripIdsList, int currentTripId) {
		// For example, ids [3, 5] and current trip 8 give "3|5|8|", and a null list with current
		// trip 0 gives "". The current trip is appended only if the list does not hold it yet.
		String idsString = "";
		if (tripIdsList != null) {
			for (Integer id : tripIdsList) {
				idsString += id + "|";
			}
		}
		if (currentTripId > 0 && (tripIdsList == null || !tripIdsList.contains(currentTripId)))
			idsString += String.valueOf(currentTripId) + "|";
		return idsString;
	}


	/**
	 * Gets contact with given id.
	 *
	 * @param contactId contact id
	 *
	 * @return contact or null if not found
	 */
	@Override
	public Contact getContact(int contactId) {

		Cursor c = null;
		try {
			Uri contactUri = ContentUris.withAppendedId(ContentProviderBase.ContactMetadata.CONTENT_URI, contactId);
			c = contentResolver.query(contactUri, null, "_id=?",
					new String[]{String.valueOf(contactId)}, null);

			// An empty cursor gives null, and only the first row is mapped.
			if (!c.moveToNext())
				return null;

			return ObjectMapper.mapContact(c);
		}
		finally {
			releaseCursor(c);
		}
	}

	/**
	 * Deletes given contact.
	 *
	 * @param contact contact to delete
	 *
	 */
	@Override
	public void deleteContact(Contact contact) {

		Uri contactUri = ContentUris.withAppendedId(ContentProviderBase.ContactMetadata.CONTENT_URI, contact.getId());
		contentResolver.delete(contactUri, null, null);
	}

	/**
	 * Gets list of all contacts used for specified trip.
	 *
	 * @param tripId trip id
	 *
	 * @return cursor with list of contacts used for trip
	 */
	@Override
	public Cursor getUsedContactsForTrip(int tripId) {

		Uri contactUri = ContentProviderBase.ContactMetadata.CONTENT_URI;
		// The three patterns match the id between separators, at the start, or at the end without
		// a trailing "|". For trip 5, "5|" and "3|5|" match while "15|" does not.
		return contentResolver.query(contactUri, null, "TripIds LIKE '%|" + tripId + "|%'" +
				" OR TripIds LIKE '" + tripId + "|%'" +
				" OR TripIds LIKE '%|" + tripId + "'",
				null, null);
	}


	/**
	 * Gets number of all contacts used for specified trip
	 *
	 * @param tripId trip id
	 *
	 * @return number of contacts used for trip
	 */
	@Override
	public int getUsedContactsCount(int tripId) {

		Cursor c = null;
		try {
			c = contentResolver.query(ContentProviderBase.ContactMetadata.CONTACT_COUNT_URI, null, "TripIds LIKE '%|" + tripId + "|%'" +
					" OR TripIds LIKE '" + tripId + "|%'" +
					" OR TripIds LIKE '%|" + tripId + "'",
					null, null);
			// The count URI answers with one row whose column 0 is the count. An empty cursor
			// reads as 0.
			if (!c.moveToFirst())
				return 0;
			else
				return c.getInt(0);
		}
		finally {
			releaseCursor(c);
		}
	}

	/**
	 * Gets total number of contacts.
	 *
	 * @return number of contacts
	 */
	@Override
	public int getImportedContactsCount() {
		Cursor c = null;
		try {
			c = contentResolver.query(ContentProviderBase.ContactMetadata.CONTACT_COUNT_URI, null, null, null, null);
			if (!c.moveToFirst())
				return 0;
			else
				return c.getInt(0);
		}
		finally {
			releaseCursor(c);
		}
	}

	/**
	 * Gets total number of contacts imported from address book.
	 *
	 * @return number of contacts imported from address book
	 */
	@Override
	public int getAddressBookImportedContactsCount() {

		Uri uri = ContentProviderBase.ContactMetadata.CONTACT_COUNT_URI;

		Cursor c = null;
		try {
			c = contentResolver.query(uri, null, "Type=?",
					new String[]{ContactType.ADDRESS_BOOK.toString()}, "DisplayName COLLATE LOCALIZED");
			if (!c.moveToFirst())
				return 0;
			else
				return c.getInt(0);
		}
		finally {
			releaseCursor(c);
		}
	}

	/**
	 * Remove trip from usedIn list in all contacts used for this trip.
	 *
	 * @param tripId trip id
	 */
	@Override
	public void deleteUsedContactsForTrip(int tripId) {

		Cursor c = getUsedContactsForTrip(tripId);
		// Each matching contact is saved back without this trip id. remove(Integer) removes by
		// value, not by index, and only the first occurrence.
		if (c.moveToFirst()) {
			do {
				Contact contact = ObjectMapper.mapContact(c);

				List<Integer> list = contact.getTripIds();
				list.remove(new Integer(tripId));
				contact.setTripIds(list);

				saveContact(contact);

			} while (c.moveToNext());
		}

		releaseCursor(c);
	}
}
