/*
 * Shows address-book contacts that have a primary email in an alphabetically sectioned,
 * fast-scrolling list with a checkbox per row, and saves the checked ones through the contact DAO
 * when the import button is pressed. In onResume, a worker thread asks ContactsProvider for a
 * cursor. It then posts back through a Handler to install the adapter and dismiss the progress
 * dialog, or to show a warning when the cursor is null. The adapter keeps two activity lists in
 * step on every click. checkedContactIds restores checkbox state on recycled rows, and
 * selectedContacts holds the Contact objects that importSelectedContacts persists.
 */
package com.fenlatro.mobile.tripjournal.emailexport.contacts;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.fenlatro.mobile.tripjournal.common.BaseActivity;
import com.fenlatro.mobile.tripjournal.common.IntentFactory;
import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.common.NavigationDecorator;
import com.fenlatro.mobile.tripjournal.model.Contact;
import com.fenlatro.mobile.tripjournal.newmap.MapOptionsCheckBox;
import com.fenlatro.mobile.tripjournal.persistence.ContactDao;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournallite.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates a view with all the contacts list.
 */
public class ContactsListActivity extends BaseActivity {

	private static final String TAG = "ContactsListActivity";
	private ListView listView;
	/**
	 * Assigned on the worker thread and read by the adapter on the UI thread. The adapter's
	 * indexer and getView use this field rather than their constructor argument.
	 */
	private Cursor cursor;
	private ContactsProvider contactsProvider;
	
	/**
	 * Contains the contact ids which can be imported.
	 */
	private List<Integer> checkedContactIds = new ArrayList<Integer>(); 
	
	/**
	 * Contains the contact entities which can be imported.
	 */
	private List<Contact> selectedContacts = new ArrayList<Contact>();
	private Button importContacts;
	
	/**
	 * Sets up the contacts list view.
	 */
	@Override
	public void finishViewUpdate(Bundle icicle) {
		listView = (ListView)findViewById(R.id.ContactsList);

		listView.setDivider(null);
		listView.setDividerHeight(0);
		listView.setBackgroundDrawable(null);
		// Fast scroll works with the adapter's SectionIndexer so the scroll thumb can show the
		// current section letter.
		listView.setFastScrollEnabled(true);
	}

	/**
	 * Creates a list of entries based on the contacts information
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// A new provider is created on each resume, so the cursor is fetched again every time the
		// screen returns.
		contactsProvider = new ContactsProvider();
		// The last argument makes the dialog indeterminate. It is dismissed on the UI thread after
		// the adapter is set, or by the provider when its query throws.
		final ProgressDialog pd = ProgressDialog.show(this , " " , getString(R.string.Contacts_list_fetching_contacts),
				true);
		// Created on the UI thread, so runnables posted from the worker thread run where views may
		// be touched.
		final Handler h = new Handler();

		new Thread(new Runnable() {
			@Override
			public void run() {
				// A null result means the provider's catch path ran, which has already dismissed
				// the dialog, so only the warning is left to show.
				cursor = contactsProvider.getContactsCursor(ContactsListActivity.this, pd, h);
				if(cursor == null) {
						handleEmptyList(h);
					} else {
						h.post(new Runnable() {
							@Override
							public void run() {
							try {
								// bindView is overridden below, so row text and checkboxes are
								// filled by this adapter's own code.
								final ContactsListAdapter contactsListAdapter = new ContactsListAdapter(getApplicationContext(), R.layout.contacts_list_item,
										cursor, ContactsProvider.PROJECTION, new int[] {R.id.contacts_list_contact, R.id.contacts_list_contact_id});
								listView.setAdapter(contactsListAdapter);
								pd.dismiss();
								} catch (Throwable e) {
									LoggingUtil.e(TAG, "An error occured when accesing the contacts list.", e);
								}
							}
						});
					}
				}
		}).start();
		
		// adding listener for import button.
		importContacts = (Button)findViewById(R.id.import_contacts_button);
		importContacts.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Saving runs on the UI thread before finish, so the selected contacts are stored
				// before the screen closes.
				importSelectedContacts();
				ContactsListActivity.this.finish();
			}
		});
		
		Button nextButton = (Button) findViewById(R.id.nav_next_button);
		
		// The navigation layout may not contain this button, hence the null check before hiding
		// it.
		if(nextButton != null) {
			nextButton.setVisibility(View.GONE);
		}
		
	}

	/**
	 * Imports selected contacts.
	 */
	private void importSelectedContacts() {
		ContactDao contactDao = PersistenceClient.getDaoFactory().getContactDao();
		// Each entry comes from ContactsProvider.createContact, with id 0 and type ADDRESS_BOOK.
		for(Contact contact : selectedContacts) {
			contactDao.saveContact(contact);
		}
	}

	@Override
	protected int[] getBackgrounds() {
		return new int[]{R.drawable.book_background_left, R.drawable.book_background_right};
	}

	@Override
	protected int getContentViewId() {
		return R.layout.contacts_list;
	}

	@Override
	protected int getLayoutId() {
		return R.id.contacts_list_layout;
	}
	
	/**
	 * Creates the navigation buttons of this activity.
	 */
	@Override
	protected NavigationDecorator getNavigationDecorator() {
		NavigationDecorator.NavigationItem previousItem = new NavigationDecorator.NavigationItem();
		previousItem.targetIntent = IntentFactory.PREVIOUS_SCREEN_INTENT;
		previousItem.targetLabel = getString(R.string.Cancel_label);
		return new NavigationDecorator(getString(R.string.Contacts_list_title) + "   ",
				null);
	}

	/**
	 * Displays a warning icon if a problem occurs when fetching the contacts.
	 * @param h handler.
	 */
	private void handleEmptyList(Handler h) {
		// May be called from the worker thread, so the view changes are posted to the handler.
		LoggingUtil.e(TAG, "Technical error while obtaining contacts.");
		h.post(new Runnable() {
		 public void run() {
				final ImageView warningIcon = (ImageView)findViewById(R.id.contacts_list_warning_icon);
				final TextView warningText = (TextView)findViewById(R.id.contacts_list_warning_text);
				warningIcon.setVisibility(View.VISIBLE);
				warningText.setVisibility(View.VISIBLE);
			}
		});
	}
	
	/**
	 * Defines the entries of the contact list.
	 *
	 */
	private class ContactsListAdapter extends SimpleCursorAdapter implements SectionIndexer {
		private AlphabetIndexer alphabetIndexer;
		
		public ContactsListAdapter(Context context, int layout, Cursor contactsCursor,
				String[] from, int[] to) {
			super(context, layout, contactsCursor, from, to);
			// AlphabetIndexer binary-searches the display-name column, which works because the
			// provider sorts by that column. Its sections are the characters of R.string.alphabet.
			alphabetIndexer =  new AlphabetIndexer(cursor,
					cursor.getColumnIndex(ContactsProvider.CONTACT_DISPLAY_NAME),
					ContactsListActivity.this.getText(R.string.alphabet));
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
	        View v;
	        // bindView and createContact read the cursor's current row, so it must be positioned
	        // here first.
	        if (!cursor.moveToPosition(position)) {
	            LoggingUtil.e(TAG, "Couldn't move cursor to position " + position);
	        }
	        // newView is called only when there is no recycled view, which guarantees the
	        // ContactViewHolder tag that bindView and bindSectionHeader read.
	        if (convertView == null) {
	            v = newView(getApplicationContext(), cursor, parent);
	        } else {
	            v = convertView;
	        }
	        bindView(v, getApplicationContext(), cursor);
	        bindSectionHeader(v, position);
	        // Alternates row backgrounds by parity: position 0 gets list_item_2_drawable, position
	        // 1 gets list_item_1_drawable, and so on.
	        final int backgroundResourceId = (cursor.getPosition() % 2 == 1) ? R.drawable.list_item_1_drawable : 
	        	R.drawable.list_item_2_drawable;
	        RelativeLayout rl = (RelativeLayout)v.findViewById(R.id.contacts_list_item_layout);
	        rl.setBackgroundResource(backgroundResourceId);
	        return v; 
	    }
		
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
		   final  View view = super.newView(context, cursor, parent);

			 // Caches child views in the tag so each bind avoids repeated findViewById lookups.
			 final ContactViewHolder cache = new ContactViewHolder();
		        cache.headerText = (TextView) view.findViewById(R.id.header_text);
		        cache.divider = view.findViewById(R.id.list_divider);
		        cache.checkBox = (MapOptionsCheckBox)view.findViewById(R.id.use_contact_checkbox);
		        cache.contact = (TextView)view.findViewById((R.id.contacts_list_contact));
		        view.setTag(cache);
		        return view;
			    }
		
		@Override
		public void bindView(View view, Context context, Cursor cursor)  {
			try {
			final ContactViewHolder contactViewHolder = (ContactViewHolder)view.getTag();
			final int displayNameColumnIndex = cursor.getColumnIndex(ContactsProvider.CONTACT_DISPLAY_NAME);
			final int idIndex = cursor.getColumnIndex(ContactsProvider.CONTACT_ID);
			
			final Integer contactId = cursor.getInt(idIndex);

			// Copies into the holder's reusable buffer. sizeCopied is 0 for a null or empty name,
			// which shows "Unknown".
			cursor.copyStringToBuffer(displayNameColumnIndex, contactViewHolder.nameBuffer);
			final int size = contactViewHolder.nameBuffer.sizeCopied;
			if (size != 0) {
				contactViewHolder.contact.setText(contactViewHolder.nameBuffer.data, 0, size);
			} else {
				contactViewHolder.contact.setText("Unknown");
			}
			
			// New listeners are built on every bind, capturing this row's id and Contact. They
			// replace whatever listeners a recycled view held for a previous row.
			final Contact contact = contactsProvider.createContact(cursor);
			// setting click listeners for checkbox and text.
			View.OnClickListener checkedChangeListener = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The checkbox has already toggled itself by the time onClick runs, so
					// isChecked gives the new state.
					saveId(contactViewHolder.checkBox, contactId, checkedContactIds);
					saveContact(contactViewHolder.checkBox, contact, selectedContacts);
				}
			};
			contactViewHolder.checkBox.setOnClickListener(checkedChangeListener);
			
			contactViewHolder.contact.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// A click on the name toggles the box first, then applies the same bookkeeping
					// as a direct checkbox click.
					contactViewHolder.checkBox.toggle();
					saveId(contactViewHolder.checkBox, contactId, checkedContactIds);
					saveContact(contactViewHolder.checkBox, contact, selectedContacts);
				}
			});
			
			// A recycled view keeps the previous row's checked state, so the state is reset from
			// the saved ids on every bind.
			if (checkedContactIds.contains(contactId)) {
				contactViewHolder.checkBox.setChecked(true);
			} else {
				contactViewHolder.checkBox.setChecked(false);
			}
		} catch (Throwable e) {
			LoggingUtil.e(TAG, "An error occured when accesing the contacts list.", e);
		}

		}

	    private void bindSectionHeader(View view, int position) {
	        final ContactViewHolder cache = (ContactViewHolder)view.getTag();
	        	final int section = getSectionForPosition(position);
	            // A header shows only on the first row of its section. For example, if section "B"
	            // starts at position 5, row 5 shows "B" with a top margin of 16, and rows 6 onward
	            // hide it.
	            if (getPositionForSection(section) == position) {
	                 final String title = alphabetIndexer.getSections()[section].toString().trim();
	                // A section character that trims to empty gets no header.
	                if (!TextUtils.isEmpty(title)) {
	                	cache.headerText.setText(title);
	                    cache.headerText.setVisibility(View.VISIBLE);
	                    cache.divider.setVisibility(View.VISIBLE);
	                    alignHeader(view, 16);
	                } else {
	                	hideHeader(cache, view);
	                }
	            } else {
	            	hideHeader(cache, view);
	            }
	    }
	    
	    /**
	     * Sets the row layout's top margin. It is 16 for header rows and 0 otherwise, and must be
	     * reset on each bind because views are recycled.
	     */
	    private void alignHeader(View view, int topMargin) {
	    	final RelativeLayout rl = (RelativeLayout)view.findViewById(R.id.contacts_list_item_layout);
            		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)rl.getLayoutParams();
            		params.topMargin = topMargin;
            		rl.setLayoutParams(params);
	    }
	    
	    private void hideHeader(ContactViewHolder cache, View view) {
	    	alignHeader(view, 0);
	    	cache.headerText.setVisibility(View.GONE);
            cache.divider.setVisibility(View.GONE);
	    }

		class ContactViewHolder {
	    	private MapOptionsCheckBox checkBox;
			private TextView contact;
			/**
			 * Initial capacity is 128 chars; copyStringToBuffer allocates a larger array when a
			 * name does not fit.
			 */
			public CharArrayBuffer nameBuffer = new CharArrayBuffer(128);
	        public TextView headerText;
	        public View divider;
	    }
		
		/**
		 * Fills in list of contact ids.
		 * @param checkBox checkbox.
		 * @param contactId contact id.
		 */
		private void saveId(MapOptionsCheckBox checkBox, Integer contactId, List<Integer> checkedContactIds) {
			if(checkBox.isChecked()) {
				checkedContactIds.add(contactId);
				checkBox.setChecked(true);
			} else {
				// contactId is an Integer, so remove(Object) deletes that value rather than the
				// element at that index.
				checkedContactIds.remove(contactId);
				checkBox.setChecked(false);
			}
		}

		/**
		 * Fills in analyzed contact list.
		 * @param checkBox checkbox.
		 * @param contact contact.
		 */
		private void saveContact(MapOptionsCheckBox checkBox, Contact contact, List<Contact> selectedContacts) {
			if(checkBox.isChecked()) {
				selectedContacts.add(contact);
				checkBox.setChecked(true);
			} else {
				// Removes the first element that equals this Contact.
				selectedContacts.remove(contact);
				checkBox.setChecked(false);
			}
		}

		@Override
		public int getPositionForSection(int section) {
			// Delegates to the indexer, letting fast scroll map sections to list positions.
			return alphabetIndexer.getPositionForSection(section);
		}

		@Override
		public int getSectionForPosition(int position) {
			return alphabetIndexer.getSectionForPosition(position);
		}

		@Override
		public Object[] getSections() {
			return alphabetIndexer.getSections();
		}
	}
}
