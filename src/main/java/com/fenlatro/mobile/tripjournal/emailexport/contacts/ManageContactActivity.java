/*
 * Edits one contact record, or creates a new one, from three text fields and writes it through the
 * contact DAO. The screen is driven by intent extras from RecipientsListActivity: the action
 * string decides whether the delete button shows, a contact id other than -1 loads an existing
 * record into the fields, and the trip id is linked to that record on save. Done validates the
 * email and saves before finishing, while Delete asks for confirmation, removes the record and
 * finishes. Both paths end this activity and return to the list, which rebuilds itself on resume.
 */
package com.fenlatro.mobile.tripjournal.emailexport.contacts;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.fenlatro.mobile.tripjournal.common.BaseActivity;
import com.fenlatro.mobile.tripjournal.common.ErrorMessageActivity;
import com.fenlatro.mobile.tripjournal.common.IntentFactory;
import com.fenlatro.mobile.tripjournal.common.NavigationDecorator;
import com.fenlatro.mobile.tripjournal.common.TextInputValidator;
import com.fenlatro.mobile.tripjournal.model.Contact;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournallite.R;

import java.util.List;

/**
 * Displays a activity for adding or editing contact information.
 * 
 */
public class ManageContactActivity extends BaseActivity {

	private Button doneButton;
	private Button deleteContactButton;
	private EditText firstName;
	private EditText lastName;
	private EditText email;
	private int tripId;
	/**
	 * Both ids default to -1 when their extra is absent, and a contactId of -1 marks a new contact
	 * throughout this class.
	 */
	private int contactId;
	/**
	 * One of RecipientsListActivity.ADD or EDIT. Only ADD, compared ignoring case, hides the
	 * delete button, and the same string is handed to the navigation decorator.
	 */
	private String action;

	@Override
	protected void finishViewUpdate(Bundle icicle) {
		firstName = (EditText) findViewById(R.id.add_contact_first_name_editText);
		lastName = (EditText) findViewById(R.id.add_contact_last_name_editText);
		email = (EditText) findViewById(R.id.add_contact_email_editText);
		deleteContactButton = (Button) findViewById(R.id.delete_contact_button);
		this.action = getIntent().getStringExtra(RecipientsListActivity.ACTION);
		
		// Hide the "Delete contact" button when adding a new contact
		if (action.equalsIgnoreCase(RecipientsListActivity.ADD))
			deleteContactButton.setVisibility(View.INVISIBLE);
		else {
			deleteContactButton.setVisibility(View.VISIBLE);
		}

		// Fill the edit texts with the selected contact's information
		contactId = getIntent().getIntExtra(RecipientsListActivity.CONTACT_ID, -1);
		tripId = getIntent().getIntExtra("TRIP_ID", -1);
		// Only an existing contact is loaded here; for a new one the fields keep whatever the
		// layout gives them.
		if (contactId != -1) {
			Contact c = PersistenceClient.getDaoFactory().getContactDao()
					.getContact(contactId);
			firstName.setText(c.getFirstName());
			lastName.setText(c.getLastName());
			email.setText(c.getEmail());
		}

		doneButton = (Button) findViewById(R.id.add_contact_done_button);
		doneButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// A failed validation returns false, so this screen stays open underneath the
				// error message activity.
				if (saveContact(contactId))
					finish();
			}
		});

		deleteContactButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// "Delete contact" confirmation dialog
				AlertDialog.Builder builder = new AlertDialog.Builder(
						ManageContactActivity.this);
		        builder.setTitle(getString(R.string.Warning_title));
		        builder.setMessage(getString(R.string.Delete_contact_dialog_message));
		        // Empty handler: choosing No only closes the dialog.
		        builder.setNegativeButton(getString(R.string.Warning_no_button_label),
		                new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int whichButton) {
		                    }
		                });
		        builder.setPositiveButton(getString(R.string.Warning_yes_button_label),
		                new DialogInterface.OnClickListener() {
		                    // Refetches the contact by id so the DAO receives a whole Contact to
		                    // delete, then finishes so the list, rebuilt on resume, no longer
		                    // shows it.
		                    public void onClick(DialogInterface dialog, int which) {
		                    	// Delete the contact's record from the database
		                    	PersistenceClient.getDaoFactory()
		                    			.getContactDao().deleteContact(PersistenceClient.
		                    					getDaoFactory().getContactDao()
		                    					.getContact(contactId));
		                    	finish();
		                    }
		                });
		        builder.show();
			}
		});

		// The shared navigation bar's next button is hidden when the layout includes one; a layout
		// without it is tolerated.
		Button nextButton = (Button) findViewById(R.id.nav_next_button);
		if (nextButton != null) {
			nextButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns true only after the email passes validation and the contact is saved. An edit keeps
	 * its id, its stored type parsed back from the extra with ContactType.valueOf, and its stored
	 * trip ids plus this trip. A new contact is marked MANUAL and gets no trip ids here. The phone
	 * id comes from the extra and defaults to 0.
	 */
	private boolean saveContact(int contactId) {
		boolean status = false;
		String emailAddress = email.getText().toString();
		if (emailAddress.length() == 0
				|| !TextInputValidator.validateEmailAddress(emailAddress)) {
			showErrorMessage();
		} else {
			Contact contact = new Contact();
			contact.setFirstName(firstName.getText().toString());
			contact.setLastName(lastName.getText().toString());
			contact.setEmail(email.getText().toString());
			// Editing an existing contact
			if (contactId != -1) {
				// Add the edited Contact to the Trip's Contacts
				contact.setId(contactId);
				contact.setType(ContactType.valueOf(getIntent()
						.getStringExtra(RecipientsListActivity.CONTACT_TYPE)));
				List<Integer> tripIds = PersistenceClient.getDaoFactory()
						.getContactDao().getContact(contactId).getTripIds();
				// Prevents a duplicate trip id. Trip 5 with stored [5, 8] leaves the list
				// unchanged, while trip 9 makes it [5, 8, 9].
				if (!tripIds.contains(this.tripId)) {
					tripIds.add(this.tripId);
				}
				contact.setTripIds(tripIds);
			} else {
				contact.setType(ContactType.MANUAL);
			}
			contact.setContactPhoneId(getIntent().getIntExtra(RecipientsListActivity.CONTACT_PHONE_ID,
					0));
			contact.setDisplayName(getContactDisplayName());
			PersistenceClient.getDaoFactory().getContactDao()
					.saveContact(contact);
			status = true;
		}
		return status;
	}

	/**
	 * Opens the shared error screen and passes the wrong-email string resource id as its message.
	 */
	private void showErrorMessage() {
		Intent intent = IntentFactory.getInstance().createIntent(this,
				IntentFactory.ERROR_MESSAGE_ACTIVITY);
		intent.putExtra(ErrorMessageActivity.MESSAGE_KEY,
				R.string.Wrong_email_address);
		startActivity(intent);
	}

	/**
	 * Blankness is tested on trimmed text, but the untrimmed text is returned. First "Ann" and
	 * last "Lee" give "Ann Lee". First "Ann" with a last name of only spaces gives "Ann". Both
	 * blank fall back to the email text.
	 */
	private String getContactDisplayName() {
		String firstName = this.firstName.getText().toString().trim();
		String lastName = this.lastName.getText().toString().trim();
		String displayName;
		if (!firstName.equals("") && !lastName.equals("")) {
			displayName = this.firstName.getText().toString() + " "
					+ this.lastName.getText().toString();
		} else if (firstName.equals("") && !lastName.equals("")) {
			displayName = this.lastName.getText().toString();
		} else if (lastName.equals("") && !firstName.equals("")) {
			displayName = this.firstName.getText().toString();
		} else {
			displayName = this.email.getText().toString();
		}
		return displayName;
	}

	@Override
	protected int[] getBackgrounds() {
		return new int[] { R.drawable.book_background_left,
				R.drawable.book_background_right };
	}

	@Override
	protected int getContentViewId() {
		return R.layout.manage_contact;
	}

	@Override
	protected int getLayoutId() {
		return R.id.manage_contact_layout;
	}

	@Override
	protected NavigationDecorator getNavigationDecorator() {
		NavigationDecorator.NavigationItem nextItem = new NavigationDecorator.NavigationItem();
        nextItem.targetIntent = IntentFactory.PREVIOUS_SCREEN_INTENT;
        nextItem.targetLabel = getString(R.string.Cancel_label);
        
		// The action string, ADD or EDIT, is passed as the decorator's first argument, the same
		// slot the recipients list fills with its title.
		return new NavigationDecorator(action, null);
	}

}
