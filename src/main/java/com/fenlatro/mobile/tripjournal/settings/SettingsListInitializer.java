package com.fenlatro.mobile.tripjournal.settings;

import android.content.Context;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

/**
 * Binds a list preference of the settings screen to a value of a preference file: the list shows
 * the stored value as its summary and stores the chosen one.
 */
public class SettingsListInitializer {

	/**
	 * Fills the list preference from the array and binds it to the key of the preference file; when
	 * nothing is stored the first entry is shown.
	 */
	public void initListPreference(final Context context, final String preferencesName, final String preferencesKey,
			PreferenceManager preferenceManager, String listPreferenceKey, int entriesArrayId) {
		ListPreference listPreference = (ListPreference) preferenceManager.findPreference(listPreferenceKey);
		CharSequence[] entries = context.getResources().getTextArray(entriesArrayId);
		listPreference.setEntries(entries);
		listPreference.setEntryValues(entries);

		Object stored = SharedPreferencesManager.getInstance().get(context, preferencesName, preferencesKey);
		String value = stored != null ? (String) stored : entries[0].toString();
		listPreference.setValue(value);
		listPreference.setSummary(value);

		listPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				SharedPreferencesManager.getInstance().save(context, preferencesName, preferencesKey, (String) newValue);
				preference.setSummary((String) newValue);
				return true;
			}
		});
	}
}
