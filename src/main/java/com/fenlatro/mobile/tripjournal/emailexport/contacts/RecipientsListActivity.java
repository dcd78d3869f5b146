/*
 * Lists stored contacts for one trip as a checkable, alphabetically sectioned list and writes the
 * checked set back when the user confirms. onResume rebuilds everything each time the screen
 * returns: it queries the recipients cursor, binds it through RecipientsListAdapter, and seeds
 * selectedRecipients and checkedRecipientIds from rows whose trip ids include this trip. Row taps
 * edit those two lists, and every rebind reads checkedRecipientIds to restore checkbox state. The
 * use-selected button runs the trip-scoped DAO delete, saves each selected contact and finishes.
 * The import and add buttons open other screens carrying the trip id.
 */
package com.fenlatro.mobile.tripjournal.emailexport.contacts;

import android.content.Context;
import android.content.Intent;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.fenlatro.mobile.tripjournal.common.BaseActivity;
import com.fenlatro.mobile.tripjournal.common.CleanupUtils;
import com.fenlatro.mobile.tripjournal.common.IntentFactory;
import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.common.NavigationDecorator;
import com.fenlatro.mobile.tripjournal.model.Contact;
import com.fenlatro.mobile.tripjournal.newmap.MapOptionsCheckBox;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.persistence.sql.ObjectMapper;
import com.fenlatro.mobile.tripjournallite.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Allows adding contacts to the recipients list. Provides two ways to do this:
 * by searching the Contacts Provider and selecting from the existing contacts;
 * and by manually providing the contact's information. The activity can also be
 * cancelled by the 'Cancel' button.
 * 
 */

public class RecipientsListActivity extends BaseActivity {

	/**
	 * Intent extra keys and action values shared with ManageContactActivity; ADD and EDIT are the
	 * values sent under ACTION.
	 */
	public static final String CONTACT_PHONE_ID = "contact_phone_id";
	public static final String ACTION = "action";
	public static final String ADD = "Add contact";
	public static final String EDIT = "Edit contact";
	public static final String CONTACT_TYPE = "contact_type";
	public static final String CONTACT_ID = "contact_id";
	private static final String TAG = "RecipientsListActivity";
	private ListView listView;
	private Button useSelected;
	private Button importButton;
	private Button addContactButton;
	private ContactsProvider contactsProvider;
	private Cursor cursor;
	/**
	 * Both lists are recreated on each onResume. selectedRecipients holds the Contact objects to
	 * save, and checkedRecipientIds holds the row ids used to restore checkbox state when rows are
	 * rebound.
	 */
	private List<Contact> selectedRecipients;
	private List<Integer> checkedRecipientIds;
	private int tripId;
	private ImageButton editContactButton;
	
	@Override
	public void finishViewUpdate(Bundle icicle) {
		// Defaults to -100 when no trip id extra is present, and the value is forwarded unchanged
		// to every screen opened from here.
		tripId = getIntent().getIntExtra("TRIP_ID", -100);
		// Save the selected recipients and close the recipients activity
		useSelected = (Button) findViewById(R.id.use_selected_button);
		useSelected.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				useSelectedContacts();
				finish();
			}
		});

		importButton = (Button) findViewById(R.id.recipients_import_button);
		importButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showContactsList();
			}
		});

		addContactButton = (Button) findViewById(R.id.add_contact_button);
		addContactButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// An id of -1 tells ManageContactActivity to start with an empty, new contact.
				addContact(ADD, -1);
			}
		});

		Button nextButton = (Button) findViewById(R.id.nav_next_button);
		if (nextButton != null) {
			nextButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Running the whole setup here, not in finishViewUpdate, means returning from the add, edit or
	 * import screens shows fresh data. Any checkbox changes not yet saved are discarded because
	 * both selection lists are recreated.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// Query the contacts provider
		contactsProvider = new ContactsProvider();
		selectedRecipients = new ArrayList<Contact>();
		checkedRecipientIds = new ArrayList<Integer>();
		cursor = contactsProvider.getRecipientsList();
		if (cursor != null) {
			// Letting the activity manage the cursor ties its deactivation and requery to the
			// activity lifecycle.
			startManagingCursor(cursor);
		}
		
		// Show the "No imported contacts" warning only when there are no imported contacts
		ImageView errorImageView = (ImageView) findView(
				R.id.recipients_warning_ImageView);
		TextView errorText = (TextView) findViewById(
				R.id.recipients_warning_text);
		
		// When there is no cursor or no imported contact, the list is left unbound, the warning is
		// shown and the confirm button is relabelled Cancel.
		if (cursor == null || PersistenceClient.getDaoFactory().getContactDao()
				.getImportedContactsCount() == 0) {
			useSelected.setText(R.string.Cancel_label);
			errorImageView.setVisibility(View.VISIBLE);
			errorText.setVisibility(View.VISIBLE);
		} else {
			useSelected.setText("Use selected");
			errorImageView.setVisibility(View.INVISIBLE);
			errorText.setVisibility(View.INVISIBLE);
			// Get the contacts list view
			listView = (ListView) findViewById(R.id.RecipientsList);
			// Fix up the UI
			listView.setDivider(null);
			listView.setDividerHeight(0);
			listView.setBackgroundDrawable(null);

			// Any failure while building the adapter, including one inside the AlphabetIndexer
			// field initializer, is logged and leaves the list without an adapter.
			try {
				RecipientsListAdapter recipientsListAdapter = new RecipientsListAdapter(
						getApplicationContext(), R.layout.recipients_list_item,
						cursor, new String[] { "DisplayName",
								"_id" },
						new int[] { R.id.recipients_list_contact,
								R.id.recipients_list_contact_id });
				listView.setAdapter(recipientsListAdapter);
			} catch (Throwable t) {
				LoggingUtil.e(TAG, "An error occured when accesing the contacts list.", t);
			}
		}

		// Disable the import button if no contacts are availabe on the Android contacts
		enableImportButton();
		
		// If a contact is already added to the Trip, check it
		if (cursor != null && cursor.moveToFirst()) {
			do {
				// ObjectMapper builds a Contact from the current row, and the loop walks every row
				// from the first. For example, three rows of which two list this trip seed both
				// lists with two entries.
				Contact contact = ObjectMapper.mapContact(cursor);
				if (contact.getTripIds().contains(tripId)) {
					selectedRecipients.add(contact);
					checkedRecipientIds.add(contact.getId());
				}
			} while (cursor.moveToNext());
		}
	}

	private void enableImportButton() {
		// The button is enabled only when the Android contacts count is positive; a count of zero
		// or less greys it out.
		if (contactsProvider.getNrContacts(this) <= 0) {
			importButton.setEnabled(false);
			importButton.setTextColor(Color.GRAY);
		} else {
			importButton.setEnabled(true);
			importButton.setTextColor(Color.WHITE);
		}
	}

	/**
	 * The trip-scoped DAO delete runs before the saves, so the stored recipients end up matching
	 * the current selection. The cursor is cleaned up here because the activity finishes right
	 * after.
	 */
	private void useSelectedContacts() {
		// Delete records
		PersistenceClient.getDaoFactory().getContactDao().deleteUsedContactsForTrip(tripId);
		// Save the records anew
		for (Contact selected : selectedRecipients) {
			PersistenceClient.getDaoFactory().getContactDao().saveContact(selected);
		}
		CleanupUtils.cleanupCursor(cursor);
	}

	private void addContact(String action, int contactId) {
		Intent intent = IntentFactory.getInstance().createIntent(
				getApplicationContext(),
				IntentFactory.ADD_CONTACT_ACTIVITY);
		// Passes an activity index one above this screen's, together with the trip id, the action
		// and the contact id.
		intent.putExtra("CURRENT_ACTVITY_INDEX", activityIndex +1);
		intent.putExtra("TRIP_ID", tripId);
		intent.putExtra(ACTION, action);
		intent.putExtra(CONTACT_ID, contactId);
		// When editing, pass the contact's type and phone id from the database
		if (contactId != -1) {
			// The type is sent as its enum name so ManageContactActivity can restore it with
			// ContactType.valueOf.
			Contact tempContact = PersistenceClient.getDaoFactory().getContactDao().getContact(contactId);
			intent.putExtra(CONTACT_TYPE, tempContact.getType().toString());
			intent.putExtra(CONTACT_PHONE_ID, tempContact.getContactPhoneId());
		}
		startActivity(intent);
	}

	private void showContactsList() {
		Intent intent = IntentFactory.getInstance().createIntent(
				getApplicationContext(),
				IntentFactory.CONTACTS_LIST_ACTIVITY);
		intent.putExtra("CURRENT_ACTVITY_INDEX", activityIndex +1);
		intent.putExtra("TRIP_ID", tripId);
		startActivity(intent);
	}

	/**
	 * Inner class for handling the recipients list
	 */
	private class RecipientsListAdapter extends SimpleCursorAdapter implements
			SectionIndexer {

		/**
		 * Built from the outer cursor field while the adapter is constructed, so cursor must
		 * already be assigned. Sections come from the alphabet string resource and are matched
		 * against the DisplayName column.
		 */
		private AlphabetIndexer alphabetIndexer = new AlphabetIndexer(cursor,
				cursor.getColumnIndex("DisplayName"),
				getText(R.string.alphabet));

		public RecipientsListAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to) {
			super(context, layout, c, from, to);

		}

		/**
		 * Stores details for recipients list items.
		 */
		class RecipientContactViewHolder {
			public TextView headerText;
			public View divider;
			private MapOptionsCheckBox checkBox;
			private TextView contact;
			private TextView contactId;
			/**
			 * Reused name buffer with a starting capacity of 128 chars, filled from the cursor in
			 * bindView instead of reading a String per row.
			 */
			public CharArrayBuffer nameBuffer = new CharArrayBuffer(128);
		}

		/**
		 * Overrides the adapter's view handling so that every row gets its cursor position,
		 * striped background and section header. The contact id is read back from the id TextView
		 * after bindView fills it, so bindView must run first. The edit button's listener captures
		 * that id.
		 */
		@Override
		public View getView(int position, View contentView, ViewGroup parent) {
			// A failed move is only logged, and the row is still bound from wherever the cursor
			// stands.
			if (!cursor.moveToPosition(position)) {
				LoggingUtil.e(TAG, "Couldn't move cursor to position "
						+ position);
			}

			View v;
			if (contentView == null) {
				v = newView(getApplicationContext(), cursor, parent);
			} else {
				v = contentView;
			}
			
			int listItemBackground;
			// Alternating stripes: position 0 uses list_item_2_drawable, 1 uses
			// list_item_1_drawable, and 2 uses list_item_2_drawable again.
			if (cursor.getPosition() % 2 == 1) {
				listItemBackground = R.drawable.list_item_1_drawable;
			} else {
				listItemBackground = R.drawable.list_item_2_drawable;
			}
			
			RelativeLayout rl = (RelativeLayout) v
					.findViewById(R.id.recipients_list_item_layout);
			rl.setBackgroundResource(listItemBackground);

			TextView contactIdTextView = (TextView) v
					.findViewById(R.id.recipients_list_contact_id);

			bindView(v, getApplicationContext(), cursor);
			bindSectionHeader(v, position);

			// Read the contact ID bound to the row
			final int contactId = Integer.parseInt(contactIdTextView.getText()
					.toString());
			
			// Edit contact
			editContactButton = (ImageButton) v
					.findViewById(R.id.edit_contact_button);

			// A new listener is attached on every call, so a reused row edits the contact it now
			// shows.
			editContactButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					addContact(EDIT, contactId);
				}
			});
			return v;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Caches the row's subviews in a holder stored as the view tag. bindView and
			// bindSectionHeader cast that tag back, so every row view must come from here.
			View view = super.newView(context, cursor, parent);
			RecipientContactViewHolder cache = new RecipientContactViewHolder();
			cache.headerText = (TextView) view.findViewById(R.id.header_text);
			cache.divider = view.findViewById(R.id.list_divider);
			cache.checkBox = (MapOptionsCheckBox) view
					.findViewById(R.id.use_contact_checkbox);
			cache.contact = (TextView) view
					.findViewById(R.id.recipients_list_contact);
			cache.contactId = (TextView) view
					.findViewById(R.id.recipients_list_contact_id);
			view.setTag(cache);
			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// Fills the name and id, builds a Contact for this row, wires the checkbox and name
			// listeners, and restores the check state. Exceptions are logged, not thrown, so a
			// failing row may stay partly bound.
			try {
				final RecipientContactViewHolder contactViewHolder = (RecipientContactViewHolder) view
						.getTag();
				int nameStringIndex = cursor
						.getColumnIndex("DisplayName");
				String tripIdsString = cursor.getString(cursor
						.getColumnIndex("TripIds"));
				// Get the contact's name
				cursor.copyStringToBuffer(nameStringIndex,
						contactViewHolder.nameBuffer);
				// A sizeCopied of 0 means nothing was copied for the name, and the row then shows
				// Unknown.
				int size = contactViewHolder.nameBuffer.sizeCopied;
				if (size != 0) {
					contactViewHolder.contact.setText(
							contactViewHolder.nameBuffer.data, 0, size);
				} else {
					contactViewHolder.contact.setText("Unknown");
				}
				// Get the contact's ID
				final int contactId = cursor.getInt(cursor
						.getColumnIndex("_id"));
				contactViewHolder.contactId.setText(String.valueOf(contactId));

				// A fresh Contact is built on every bind, and the listeners below add that object
				// to selectedRecipients or remove it.
				final Contact contact = contactsProvider.createRecipientContact(cursor, tripId);

				// Update the selected recipients when the checkbox is clicked
				View.OnClickListener checkedChangeListener = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						saveId(contactViewHolder.checkBox, contactId,
								checkedRecipientIds);
						saveContact(contactViewHolder.checkBox, contact,
								selectedRecipients);
					}

				};

				// Set the on click listener for the checkbox
				contactViewHolder.checkBox
						.setOnClickListener(checkedChangeListener);

				// Set the on click listener for the contact's name
				contactViewHolder.contact
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// Tapping the name toggles the box first, so the updates that
								// follow see the new state exactly as a direct checkbox tap would.
								contactViewHolder.checkBox.toggle();
								saveId(contactViewHolder.checkBox, contactId,
										checkedRecipientIds);
								saveContact(contactViewHolder.checkBox,
										contact, selectedRecipients);
							}
						});

				// Parse the tripIds String
				String[] tripIdArray = tripIdsString.split("\\|");
				List<Integer> tripIds = new ArrayList<Integer>();
				if (tripIdArray.length > 0) {
					for (String id : tripIdArray) {
						if (!id.equals("")) {
							tripIds.add(Integer.valueOf(id));
						}
					}
				}
				// Check the checkbox if the contact is among the checked recipients
				if ((tripIds.contains(tripId) && checkedRecipientIds
						.contains(contactId))
						|| (!tripIds.contains(tripId) && checkedRecipientIds
								.contains(contactId))) {
					// Whatever the tripIds test gives, this branch runs exactly when
					// checkedRecipientIds holds the id and the next one when it does not. Taps
					// therefore survive scrolling and view reuse.
					contactViewHolder.checkBox.setChecked(true);
				} else if ((tripIds.contains(tripId) && !checkedRecipientIds
						.contains(contactId))
						|| (!tripIds.contains(tripId) && !checkedRecipientIds
								.contains(contactId))) {
					contactViewHolder.checkBox.setChecked(false);
				}
			} catch (Throwable t) {
				LoggingUtil.e(TAG, "An error occured when accesing the contacts list.", t);
			}
		}

		/**
		 * Shows the section letter only on the first row of its section, as reported by the
		 * AlphabetIndexer, and sets a top margin of 16. Other rows, and sections whose title is
		 * blank after trimming, go to hideHeader. Both branches set the margin explicitly because
		 * a reused view keeps the previous row's layout params.
		 */
		private void bindSectionHeader(View view, int position) {
			RecipientContactViewHolder cache = (RecipientContactViewHolder) view
					.getTag();
			int section = getSectionForPosition(position);
			if (getPositionForSection(section) == position) {
				String title = alphabetIndexer.getSections()[section].toString();
				title = title.trim();
				if (!TextUtils.isEmpty(title)) {
					cache.headerText.setText(title);
					cache.headerText.setVisibility(View.VISIBLE);
					cache.divider.setVisibility(View.VISIBLE);
					RelativeLayout rl = (RelativeLayout) view
							.findViewById(R.id.recipients_list_item_layout);
					ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) rl
							.getLayoutParams();
					params.topMargin = 16;
					rl.setLayoutParams(params);
				} else {
					hideHeader(cache, view);
				}
			} else {
				hideHeader(cache, view);
			}
		}

		private void hideHeader(RecipientContactViewHolder cache, View view) {
			RelativeLayout rl = (RelativeLayout) view
					.findViewById(R.id.recipients_list_item_layout);
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) rl
					.getLayoutParams();
			params.topMargin = 0;
			rl.setLayoutParams(params);
			cache.headerText.setVisibility(View.GONE);
			cache.divider.setVisibility(View.GONE);
		}

		/**
		 * Mirrors the box state into the id list. contactId is an Integer, so remove uses the
		 * object overload and deletes that value rather than the element at that index.
		 */
		private void saveId(MapOptionsCheckBox checkBox, Integer contactId,
				List<Integer> checkedContactIds) {
			if (checkBox.isChecked()) {
				checkedContactIds.add(contactId);
				checkBox.setChecked(true);
			} else {
				checkedContactIds.remove(contactId);
				checkBox.setChecked(false);
			}
		}

		/**
		 * Adds this row's Contact object to the selected list or removes it, according to the
		 * box's current state.
		 */
		private void saveContact(MapOptionsCheckBox checkBox, Contact contact,
				List<Contact> selectedContacts) {
			if (checkBox.isChecked()) {
				selectedContacts.add(contact);
			} else {
				selectedContacts.remove(contact);
			}
		}

		/**
		 * Performs a binary search or cache lookup to find the first row that
		 * starts with the given section text.
		 * 
		 * @param section
		 *            the section to search for
		 * @return the row index of the first occurrence, or the nearest
		 *         matching section.
		 */
		@Override
		public int getPositionForSection(int section) {
			return alphabetIndexer.getPositionForSection(section);
		}

		/**
		 * Returns the section array corresponding to the alphabet provided upon
		 * construction of this indexer.
		 * 
		 * @return the section array corresponding to the alphabet.
		 */
		@Override
		public Object[] getSections() {
			return alphabetIndexer.getSections();
		}

		/**
		 * Performs a binary search or cache lookup to find the section for a
		 * row.
		 * 
		 * 
		 * @param position
		 *            the row to search for
		 * @return the corresponding section index
		 * 
		 */
		@Override
		public int getSectionForPosition(int position) {
			return alphabetIndexer.getSectionForPosition(position);
		}
	}

	@Override
	protected int[] getBackgrounds() {
		return new int[] { R.drawable.book_background_left,
				R.drawable.book_background_right };
	}

	@Override
	protected int getContentViewId() {
		return R.layout.recipients_list;
	}

	@Override
	protected int getLayoutId() {
		return R.id.recipients_list_layout;
	}

	@Override
	protected NavigationDecorator getNavigationDecorator() {
		// The screen title string is passed as the decorator's first argument, with null as the
		// second.
		return new NavigationDecorator(getString(R.string.Recipients_list_title), null);
	}
}
