/*
 * Builds the preference screen from a resource, then sets up its list preferences through
 * SettingsListInitializer, each with a group name, a preference name, a key and an array resource.
 * The email address preference gets its summary from the value SharedPreferencesManager holds,
 * stores each accepted change back there, and keeps its dialog's positive button enabled only
 * while the typed text passes TextInputValidator's email check.
 */
package com.fenlatro.mobile.tripjournal.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;

import com.fenlatro.mobile.tripjournal.common.TextInputValidator;
import com.fenlatro.mobile.tripjournallite.R;

public class SettingsScreenActivity extends PreferenceActivity {
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// addEmailAddress looks up its preference in the hierarchy loaded here, so this call must
		// come first.
		addPreferencesFromResource(R.layout.settings_screen);
		// we need to add the SharedPreferences here for the preferences that show summary depending on the value
		SettingsListInitializer initializer = new SettingsListInitializer();
		// General Settings
		initializer.initListPreference(this, "GeneralSettingsPreference", "UnitSystemPreference", getPreferenceManager(), UNITS_PREFERENCE_KEY,
				R.array.units);
		initializer.initListPreference(this, "GeneralSettingsPreference", "RecordingFrequencyPreference", getPreferenceManager(),
				RECORDING_FREQUENCY_PREFERENCE_KEY, R.array.recording_frequency);
		initializer.initListPreference(this, "GeneralSettingsPreference", "MinimumDistancePreference", getPreferenceManager(),
				MINIMUM_DISTANCE_PREFERENCE_KEY, R.array.minimum_distance);

		// PhotoSize Preference
		initializer.initListPreference(this, "PhotosExportSizePreference", "PhotosExportSizePreference", getPreferenceManager(),
				PHOTO_SIZE_PREFERENCE_KEY, R.array.photo_size);
		initializer.initListPreference(this, "PhotosExportSizePreference", "PhotosExportTypePreference", getPreferenceManager(),
				EXPORT_TYPE_PREFERENCE_KEY, R.array.export_type);

		initializer.initListPreference(this, "ExportTypePreference", "ExportServerTypePreference", getPreferenceManager(), SEND_WITH_PREFERENCE_KEY,
				R.array.send_with);
		addEmailAddress();
	}

	private void addEmailAddress() {
		EditTextPreference editTextPreference = (EditTextPreference) findPreference(FROM_EMAIL_ADDRESS_EDIT_TEXT_PREFERENCE_KEY);
		SharedPreferencesManager sharedPreferencesManager = SharedPreferencesManager.getInstance();
		String valueFromPreferences = (String) sharedPreferencesManager.get(this, "ExportTypePreference", "ExportEmailAddressPreference");
		// With no stored address yet, the summary shows the placeholder text.
		if (valueFromPreferences == null)
			valueFromPreferences = EMAIL_ADDRESS;
		editTextPreference.setSummary(valueFromPreferences);
		addEditTextListeners(editTextPreference);
	}

	private static final String EMAIL_ADDRESS = "<email_address>";

	private void addEditTextListeners(final EditTextPreference editTextPreference) {
		editTextPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The new text becomes the summary and is saved under the same group and name that
				// addEmailAddress reads; returning true lets the preference accept the change.
				preference.setSummary((String) newValue);
				SharedPreferencesManager sharedPreferencesManager = SharedPreferencesManager.getInstance();
				sharedPreferencesManager.save(SettingsScreenActivity.this, "ExportTypePreference", "ExportEmailAddressPreference",
						(String) newValue);
				return true;
			}
		});
		// The button state is checked again on every edit; the last check of each edit runs in
		// onTextChanged, so it sees the new text, while the beforeTextChanged check still sees the
		// old text.
		editTextPreference.getEditText().addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				onEditTextChanged(editTextPreference);
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				onEditTextChanged(editTextPreference);
			}

			@Override
			public void afterTextChanged(Editable arg0) {
			}
		});

		// Also checks on a click; while the preference has no dialog, getDialog gives null and the
		// instanceof test skips the update.
		editTextPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				onEditTextChanged(editTextPreference);
				return true;
			}
		});
	}

	private void onEditTextChanged(EditTextPreference editTextPreference) {
		Dialog dialog = editTextPreference.getDialog();
		if (dialog instanceof AlertDialog) {
			AlertDialog alertDialog = (AlertDialog) dialog;
			// BUTTON1 is the same constant as BUTTON_POSITIVE, the dialog's OK button, which stays
			// disabled while the text is not a valid email address.
			Button positiveButton = alertDialog.getButton(Dialog.BUTTON1);
			positiveButton.setEnabled(TextInputValidator.validateEmailAddress(editTextPreference.getEditText().getText().toString()));
		}

	}
	
	/**
	 * Keys passed to SettingsListInitializer for the list preferences above.
	 */
	public static final String UNITS_PREFERENCE_KEY = "units";
	public static final String RECORDING_FREQUENCY_PREFERENCE_KEY = "recording_frequency";
	public static final String MINIMUM_DISTANCE_PREFERENCE_KEY = "minimum_distance";
	public static final String PHOTO_SIZE_PREFERENCE_KEY = "photo_size";
	public static final String EXPORT_TYPE_PREFERENCE_KEY = "export_type";
	private static final String SEND_WITH_PREFERENCE_KEY = "send_with";
	public static final String FROM_EMAIL_ADDRESS_EDIT_TEXT_PREFERENCE_KEY = "from_email_address";
}
