/*
 * Walks the recipient screens by hand: a click on a button, the intent the shadow recorded as
 * started, a check of its target in start(), and a new activity built from that intent. Contacts
 * are saved through the ContactDao in contact() and read back with getContacts and ObjectMapper in
 * only(). Returning a screen to the front is played by pause() and resume() on its controller.
 * After that, the lists are searched by their shown names through row().
 */
package com.fenlatro.mobile.tripjournal.emailexport.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Contacts;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlatro.mobile.tripjournal.common.ErrorMessageActivity;
import com.fenlatro.mobile.tripjournal.emailexport.EmailExportActivity;
import com.fenlatro.mobile.tripjournal.model.Contact;
import com.fenlatro.mobile.tripjournal.model.Trip;
import com.fenlatro.mobile.tripjournal.persistence.ContactDao;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.persistence.sql.ExportDatabase;
import com.fenlatro.mobile.tripjournal.persistence.sql.ObjectMapper;
import com.fenlatro.mobile.tripjournal.trip.TripExportActivity;
import com.fenlatro.mobile.tripjournallite.R;

import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * Choosing the recipients of a trip's e-mail export: the recipients list started from the export
 * screen, contacts imported from the address book, added, edited and deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class RecipientsListActivityTest {

    /**
     * The tests read it to check what the screens saved.
     */
    private ContactDao contacts;
    private Trip trip;
    /**
     * The stored id of trip. It is sent to the screens as TRIP_ID and used to check trip links.
     */
    private int tripId;

    @Before
    public void setUp() {
        ExportDatabase.reset();
        Host.registerProviders();
        contacts = PersistenceClient.getDaoFactory().getContactDao();
        trip = new Trip();
        trip.setName("Alps");
        trip.setStartDate(new Date(1000000));
        tripId = PersistenceClient.getDaoFactory().getTripDao().saveTrip(trip).getId();
    }

    private Contact contact(String name, Integer... tripIds) {
        Contact c = new Contact();
        c.setFirstName(name);
        c.setEmail(name.toLowerCase() + "@example.org");
        c.setDisplayName(name);
        c.setType(ContactType.MANUAL);
        c.setTripIds(new ArrayList<Integer>(Arrays.asList(tripIds)));
        return contacts.saveContact(c);
    }

    private static <A extends Activity> A start(Class<A> screen, Intent intent) {
        // Checks that the intent targets the expected screen before building it. An intent without
        // a component makes getComponent() null, and this line throws.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static Intent started(Activity from, int button) {
        from.findViewById(button).performClick();
        // Returns null when the click started nothing.
        return shadowOf(from).getNextStartedActivity();
    }

    /** The row of the named contact in a contacts or recipients list. */
    private static View row(Activity screen, int list, int name, String contact) {
        ListView listView = (ListView) screen.findViewById(list);
        // populateItems creates the rows from the adapter so getChildAt can reach them. Names are
        // compared whole, so an edited Anna is found only as "Anna Berg".
        shadowOf(listView).populateItems();
        for (int i = 0; i < listView.getChildCount(); i++) {
            View row = listView.getChildAt(i);
            if (((TextView) row.findViewById(name)).getText().toString().equals(contact)) {
                return row;
            }
        }
        throw new AssertionError(contact + " not listed");
    }

    private static View recipient(Activity screen, String contact) {
        return row(screen, R.id.RecipientsList, R.id.recipients_list_contact, contact);
    }

    private Contact only() {
        // Exactly one contact must be stored; its first row is mapped back into a Contact.
        Cursor c = contacts.getContacts();
        assertEquals(1, c.getCount());
        c.moveToFirst();
        return ObjectMapper.mapContact(c);
    }

    @Test
    public void recipientsTickedInTheListAreCountedOnTheExportScreen() {
        // Bob has no trip. Anna is tied only to trip 99, which must survive the choice.
        contact("Bob");
        Contact anna = contact("Anna", 99);
        ActivityController<EmailExportActivity> export = Robolectric.buildActivity(EmailExportActivity.class,
                TripExportActivity.startExportTrip(RuntimeEnvironment.getApplication(), 2, trip)).setup();
        View exportButton = export.get().findViewById(R.id.start_export_button);
        // With no recipient yet, the export cannot start.
        assertFalse(exportButton.isEnabled());

        Intent list = started(export.get(), R.id.kmz_export_select_recipients_btn);
        RecipientsListActivity recipients = start(RecipientsListActivity.class, list);
        recipient(recipients, "Bob").findViewById(R.id.use_contact_checkbox).performClick();
        recipients.findViewById(R.id.use_selected_button).performClick();
        assertTrue(recipients.isFinishing());

        // pause and resume bring the export screen back to the front so it reads the new count.
        export.pause().resume();
        assertEquals("1 recipients selected",
                ((TextView) export.get().findViewById(R.id.kmz_export_nr_recipients_selected)).getText().toString());
        assertTrue(exportButton.isEnabled());
        // Saving the choice for this trip leaves Anna's link to trip 99 as it was.
        assertEquals(Arrays.asList(99), contacts.getContact(anna.getId()).getTripIds());

        // the list opens with Bob ticked; a tap on his name unticks him
        recipients = start(RecipientsListActivity.class, list);
        assertTrue(((CheckBox) recipient(recipients, "Bob").findViewById(R.id.use_contact_checkbox)).isChecked());
        recipient(recipients, "Bob").findViewById(R.id.recipients_list_contact).performClick();
        recipients.findViewById(R.id.use_selected_button).performClick();
        // Once unticked and confirmed, Bob is no longer used for this trip.
        assertEquals(0, contacts.getUsedContactsCount(tripId));
    }

    @Test
    public void contactsAreImportedFromTheAddressBook() throws Exception {
        // This intent names no screen, so it is built directly rather than through start().
        Intent intent = new Intent().putExtra("TRIP_ID", tripId);
        ActivityController<RecipientsListActivity> list = Robolectric.buildActivity(RecipientsListActivity.class, intent).setup();
        RecipientsListActivity recipients = list.get();
        // An address book row with a primary address, while the app has no contact of its own, so
        // the list can offer an import.
        ContentValues v = new ContentValues();
        v.put("person", 7);
        v.put("display_name", "Dora");
        v.put("data", "dora@example.org");
        v.put("isprimary", 1);
        recipients.getContentResolver().insert(Contacts.ContactMethods.CONTENT_URI, v);
        // Resuming makes the list look again at the address book and at its own contacts.
        list.pause().resume();
        // no contact of the app's own yet: the warning shows
        assertEquals(View.VISIBLE, recipients.findViewById(R.id.recipients_warning_text).getVisibility());
        assertTrue(recipients.findViewById(R.id.recipients_import_button).isEnabled());

        Intent importIntent = started(recipients, R.id.recipients_import_button);
        ContactsListActivity addressBook = start(ContactsListActivity.class, importIntent);
        ListView rows = (ListView) addressBook.findViewById(R.id.ContactsList);
        // the address book is read on a thread of its own
        for (long end = System.currentTimeMillis() + 20000; rows.getAdapter() == null; Thread.sleep(50)) {
            assertTrue(System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A click on Dora's name marks her for import.
        row(addressBook, R.id.ContactsList, R.id.contacts_list_contact, "Dora").findViewById(R.id.contacts_list_contact).performClick();
        addressBook.findViewById(R.id.import_contacts_button).performClick();
        assertTrue(addressBook.isFinishing());

        // Back on the recipients list, Dora is now the app's own contact, so the warning hides.
        list.pause().resume();
        assertEquals(View.INVISIBLE, recipients.findViewById(R.id.recipients_warning_text).getVisibility());
        recipient(recipients, "Dora");
        // She is the only stored contact, with her address and the address book type.
        Contact dora = only();
        assertEquals("dora@example.org", dora.getEmail());
        assertEquals(ContactType.ADDRESS_BOOK, dora.getType());
        // none left to import
        assertFalse(recipients.findViewById(R.id.recipients_import_button).isEnabled());
    }

    @Test
    public void anAddedContactNeedsAValidAddress() {
        RecipientsListActivity recipients = start(RecipientsListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RecipientsListActivity.class).putExtra("TRIP_ID", tripId));
        // The add button opens the contact screen in ADD mode.
        Intent add = started(recipients, R.id.add_contact_button);
        assertEquals(RecipientsListActivity.ADD, add.getStringExtra(RecipientsListActivity.ACTION));
        ManageContactActivity manage = start(ManageContactActivity.class, add);
        // There is nothing to delete yet, so the delete button stays hidden.
        assertEquals(View.INVISIBLE, manage.findViewById(R.id.delete_contact_button).getVisibility());

        ((EditText) manage.findViewById(R.id.add_contact_first_name_editText)).setText("Eve");
        ((EditText) manage.findViewById(R.id.add_contact_email_editText)).setText("eve@");
        // An address ending in '@' is refused, and an error screen starts with the message
        // resource id.
        Intent error = started(manage, R.id.add_contact_done_button);
        assertEquals(ErrorMessageActivity.class.getName(), error.getComponent().getClassName());
        assertEquals(R.string.Wrong_email_address, error.getIntExtra(ErrorMessageActivity.MESSAGE_KEY, 0));
        assertFalse(manage.isFinishing());
        // Nothing was saved, so the count stays 0.
        assertEquals(0, contacts.getImportedContactsCount());

        ((EditText) manage.findViewById(R.id.add_contact_email_editText)).setText("eve@example.org");
        // With a valid address, the screen saves and closes.
        manage.findViewById(R.id.add_contact_done_button).performClick();
        assertTrue(manage.isFinishing());
        Contact eve = only();
        // Only a first name was given, and it becomes the display name.
        assertEquals("Eve", eve.getDisplayName());
        assertEquals(ContactType.MANUAL, eve.getType());
    }

    @Test
    public void anEditedContactBecomesARecipientOfTheTripOnceAndCanBeDeleted() {
        // Anna is already on this trip; Bob is only on trip 99.
        Contact anna = contact("Anna", tripId);
        Contact bob = contact("Bob", 99);
        ActivityController<RecipientsListActivity> list =
                Robolectric.buildActivity(RecipientsListActivity.class, new Intent().putExtra("TRIP_ID", tripId)).setup();
        RecipientsListActivity recipients = list.get();
        for (String name : new String[] {"Anna", "Bob"}) {
            // Each contact is opened in EDIT mode, given the last name "Berg" and saved. Resuming
            // the list reloads the rows before the next lookup.
            recipient(recipients, name).findViewById(R.id.edit_contact_button).performClick();
            Intent edit = shadowOf(recipients).getNextStartedActivity();
            assertEquals(RecipientsListActivity.EDIT, edit.getStringExtra(RecipientsListActivity.ACTION));
            ManageContactActivity manage = start(ManageContactActivity.class, edit);
            ((EditText) manage.findViewById(R.id.add_contact_last_name_editText)).setText("Berg");
            manage.findViewById(R.id.add_contact_done_button).performClick();
            assertTrue(manage.isFinishing());
            list.pause().resume();
        }
        // linked once, as it was, and Bob linked to this trip besides his own
        assertEquals(Arrays.asList(tripId), contacts.getContact(anna.getId()).getTripIds());
        assertEquals(Arrays.asList(99, tripId), contacts.getContact(bob.getId()).getTripIds());

        recipient(recipients, "Anna Berg").findViewById(R.id.edit_contact_button).performClick();
        ManageContactActivity manage = start(ManageContactActivity.class, shadowOf(recipients).getNextStartedActivity());
        manage.findViewById(R.id.delete_contact_button).performClick();
        // The delete asks for confirmation. The positive button confirms, and idle runs what the
        // click posted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(manage.isFinishing());
        // getContact returns null once the contact is deleted.
        assertEquals(null, contacts.getContact(anna.getId()));
    }
}
