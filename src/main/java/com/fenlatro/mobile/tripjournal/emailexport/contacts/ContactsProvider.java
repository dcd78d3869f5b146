package com.fenlatro.mobile.tripjournal.emailexport.contacts;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.Contacts;

import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.model.Contact;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.persistence.sql.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Class providing the contacts information.
 */
public class ContactsProvider {
	private static final String TAG = "ContactsProvider";

	/**
	 * Name of the contact display name.
	 */
	public static final String CONTACT_DISPLAY_NAME = "display_name";

	/**
	 * Name of the contact email.
	 */
	public static final String CONTACT_EMAIL = "data";

	/**
	 * Name of the primary contact email.
	 */
	public static final String IS_PRIMARY_EMAIL = "isprimary";

	/**
	 * Name of the contact id.
	 */
	public static final String CONTACT_ID = "_id";

	/**
	 * Contact name label.
	 */
	public static final String CONTACT_NAME = "name";

	/**
	 * Column containing person info.
	 */
	public static final String PERSON_ID = "person";

	/**
	 * Contact information to be extracted from address book.
	 */
	public static String[] PROJECTION =
		           new String[] {CONTACT_DISPLAY_NAME, CONTACT_EMAIL,  CONTACT_ID, CONTACT_NAME, IS_PRIMARY_EMAIL, PERSON_ID};

	/**
	 * Retrieves the contacts from the mobile phone matching the given selection.
	 * @param activityContext activity context
	 * @param selection selection clause
	 * @return contacts cursor containing all retrieved {@link Contact} information.
	 * @throws Exception when a technical error occurs
	 */
	private Cursor getContacts(Activity activityContext, String selection) throws Exception {
		// Rows come from ContactMethods, the legacy contacts API. The person column holds the
		// owning contact's id.
		final Uri mContacts = Contacts.ContactMethods.CONTENT_URI;
		final Cursor contacts = activityContext.getContentResolver().query(mContacts,
				PROJECTION, selection, null, CONTACT_DISPLAY_NAME + " COLLATE LOCALIZED");
		activityContext.startManagingCursor(contacts);
		return contacts;
	}
	
	/**
	 * Returns the contacts cursor which is used to display the contacts in the contacts list.
	 * @param activityContext activity context
	 * @param pd progress dialog
	 * @param h handler
	 * @return contacts cursor
	 */
	public Cursor getContactsCursor(Activity activityContext, ProgressDialog pd, Handler h) {

		// get already saved contacts.
		final Cursor importedContacts = PersistenceClient.getDaoFactory().getContactDao().getContacts();
		activityContext.startManagingCursor(importedContacts);

		try {
			Cursor cursor;
			// distinguish already imported contact (from address book).
			if (importedContacts == null || PersistenceClient.getDaoFactory().getContactDao().getImportedContactsCount() <= 0) {
				// display all contacts.
				cursor = getContacts(activityContext, CONTACT_EMAIL + " IS NOT NULL AND " + IS_PRIMARY_EMAIL +
						"=1");
			} else {
				// displays not imported address book contacts.
				cursor = getNotImportedContacts(activityContext, importedContacts);
			}

			activityContext.startManagingCursor(cursor);

			return cursor;
		} catch (Exception e) {
			LoggingUtil.e(TAG, "Thechnical error occured while retrieving the contacts list.", e);
			pd.dismiss();
			return null;
		}
	}

	/**
	 * Obtains a cursor for non-imported contacts.
	 * @param activityContext activityContext
	 * @param importedContacts already imported contacts
	 * @return non-imported contacts
	 * @throws Exception when a technical error occurs
	 */
	private Cursor getNotImportedContacts(Activity activityContext, Cursor importedContacts) throws Exception {
		// This builds, for ids 3, 7 and 12, the clause "person NOT IN (3,7,12) AND data IS NOT
		// NULL AND isprimary=1".
		final String notImportedContacts = PERSON_ID + " NOT IN (";
		String sql = "";
		final List<Integer> importedContactsIds = new ArrayList<Integer>();
		if (importedContacts.moveToFirst()) {
			do {
				final Contact contact = ObjectMapper.mapContact(importedContacts);
				// Stored contacts are matched against the address book by the phone id that
				// createContact took from the person column.
				importedContactsIds.add(contact.getContactPhoneId());
			}while(importedContacts.moveToNext());
		}

		// get the ids from address book which are not already in the db
		for (int i = 0; i < importedContactsIds.size() - 1; i++) {
			sql += importedContactsIds.get(i) + ",";
		}
		// The last id is added without a trailing comma. An empty list would fail here at index
		// -1.
		sql += importedContactsIds.get(importedContactsIds.size() - 1);
		sql += ") AND " + CONTACT_EMAIL + " IS NOT NULL AND " + IS_PRIMARY_EMAIL + "=1";
		
		return getContacts(activityContext, (notImportedContacts + sql));
	}

	/**
	 * Creates a {@link Contact} information based on the attributes in the contact cursor.
	 * @param cursor contacts cursor
	 * @return {@link Contact}
	 */
	public Contact createContact(Cursor cursor) {
		final Contact contact = new Contact();
		// The row's _id is not used; the new contact starts with id 0.
		contact.setId(0);
		// The name is split on single spaces and only two parts are kept. For example, "Anna Maria
		// Berg" gives first "Anna" and last "Maria". A single word leaves the last name empty.
		contact.setFirstName(getContactFirstAndLastName(cursor)[0]);
		contact.setLastName(getContactFirstAndLastName(cursor)[1]);
		contact.setEmail(cursor.getString(cursor.getColumnIndex(CONTACT_EMAIL)));
		contact.setDisplayName(cursor.getString(cursor.getColumnIndex(CONTACT_DISPLAY_NAME)));
		contact.setType(ContactType.ADDRESS_BOOK);
		contact.setContactPhoneId(cursor.getInt(cursor.getColumnIndex(PERSON_ID)));
		return contact;
	}

	/**
	 * Returns the first and last name of the contact.
	 * @param cursor contacts cursor
	 * @return first and last name of a contact.
	 */
	private String[] getContactFirstAndLastName(Cursor cursor) {
		final String name = cursor.getString(cursor.getColumnIndex(CONTACT_NAME));		
		String firstName = "";
		String lastName = "";

		// A null or empty name yields two empty strings.
		if (name != null && name.length() != 0) {
			final String names[] = name.split(" ");
			if(names.length > 1) {
				firstName = names[0];
				lastName = names[1];
			} else {
				firstName = names[0];
			}
		}
		return new String[]{firstName, lastName};
	}
	
    /**
     * Computes the number of not imported contacts of the address book. <br />
     * The complete formula is the following: <br />
     * <code>allContactsFromAddressBookSize = # of not imported contacts from address book + # of imported
     * contacts from address book</code>.
     * 
     * @param activityContext activity context
     * @return number of not imported contacts from address book.
     */
    public int getNrContacts(Activity activityContext) {
	final int importedContactsNr = PersistenceClient.getDaoFactory().
		getContactDao().getAddressBookImportedContactsCount();

	final Uri mContacts = Contacts.ContactMethods.CONTENT_URI;
	final Cursor contacts = activityContext.getContentResolver().query(mContacts,
		PROJECTION, CONTACT_EMAIL + " IS NOT NULL AND "+ IS_PRIMARY_EMAIL + "=1", null,
		CONTACT_DISPLAY_NAME + " COLLATE LOCALIZED");

	LoggingUtil.d(TAG, "not imported contacts nr: " + contacts.getCount());
	LoggingUtil.d(TAG, "imported contacts nr: " + importedContactsNr);
	// Example: 40 matching address book rows minus 12 imported gives 28. This cursor is not
	// managed by the activity, so it is closed here.
	final int nr =  contacts.getCount() - importedContactsNr;
	contacts.close();
	
	return nr;
    }

	/**
	 * Returns the saved contacts.
	 * @return cursor containing contacts.
	 */
	public Cursor getRecipientsList() {
		return PersistenceClient.getDaoFactory().getContactDao().getContacts();
	}

	/**
	 * Creates a contact based on a contact cursor.
	 * @param cursor contacts cursor
	 * @param tripId id of the trip which uses the cursor
	 * @return contact represented by the contacts cursor.
	 */
	public Contact createRecipientContact(Cursor cursor, int tripId) {
		final Contact contact = new Contact();
		// These are the app's own stored contact columns, not the address book columns.
		contact.setId(cursor.getInt(cursor.getColumnIndex("_id")));
		contact.setFirstName(cursor.getString(cursor.getColumnIndex("FirstName")));
		contact.setLastName(cursor.getString(cursor.getColumnIndex("LastName")));
		contact.setEmail(cursor.getString(cursor.getColumnIndex("Email")));
		contact.setDisplayName(cursor.getString(cursor.getColumnIndex("DisplayName")));
		String tripIds = cursor.getString(cursor.getColumnIndex("TripIds"));
		setContactTripIds(contact, tripIds);
		
		contact.setContactPhoneId(cursor.getInt(cursor.getColumnIndex("ContactPhoneId")));
		contact.setCurrentTripId(tripId);
		
		// Type holds the enum constant name. An unknown value makes valueOf throw.
		contact.setType(ContactType.valueOf(cursor.getString(cursor.getColumnIndex("Type"))));
		return contact;
	}

	/**
	 * Iterates through the trips ids and fills in the {@link Contact} trips ids attribute for the given tripIds.
	 * @param contact contact
	 * @param tripIds tripIds
	 */
	private void setContactTripIds(Contact contact, String tripIds) {
		List<Integer> idsList = new ArrayList<Integer>();
		// TripIds is pipe-separated. For example, "|3|7|" gives [3, 7], with empty pieces skipped.
		// An empty string leaves trip ids unset.
		if(!tripIds.equals("")) {
			// split takes a regular expression, so the pipe must be escaped.
			final String[] ids = tripIds.split("\\|");
			for(String s : ids) {
				if(!s.equals("")) {
					idsList.add(Integer.valueOf(s));
				}
			}
			contact.setTripIds(idsList);
		}
	}
}
