/*
 * Drives the settings screen as a user would and checks that each choice is stored where
 * PhotoExportSettingsMapper, ExportTypeSettingsMapper and MeasurementsUtil read it. choose() runs
 * a ListPreference's own change listener, stores the value only if the listener accepts it, then
 * checks that the summary shows it. A second activity built at the end confirms that summaries
 * come from what was stored, not from the first screen's state.
 */
package com.fenlatro.mobile.tripjournal.settings;

import static org.junit.Assert.assertEquals;

import android.preference.EditTextPreference;
import android.preference.ListPreference;

import com.fenlatro.mobile.tripjournal.common.MeasurementsUtil;
import com.fenlatro.mobile.tripjournal.settings.configuration.PhotoSize;
import com.fenlatro.mobile.tripjournal.settings.mapper.ExportTypeSettingsMapper;
import com.fenlatro.mobile.tripjournal.settings.mapper.PhotoExportSettingsMapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenActivityTest {

	/** Chooses the entry as the list dialog does; the summary then shows it. */
	private static void choose(SettingsScreenActivity activity, String key, int index) {
		ListPreference list = (ListPreference) activity.findPreference(key);
		String value = list.getEntryValues()[index].toString();
		// The listener runs first and may veto; setValue follows only on acceptance, and the
		// summary check then fails if the listener did not update the summary.
		if (list.getOnPreferenceChangeListener().onPreferenceChange(list, value)) {
			list.setValue(value);
		}
		assertEquals(value, list.getSummary());
	}

	@Test
	public void listValuesAndEmailAreStoredWhereTheMappersReadThem() {
		SettingsScreenActivity activity = Robolectric.buildActivity(SettingsScreenActivity.class).setup().get();
		PhotoExportSettingsMapper photoMapper = new PhotoExportSettingsMapper(activity);
		ExportTypeSettingsMapper exportMapper = new ExportTypeSettingsMapper(activity);
		// Defaults before any choice: 480 photo size and not the default email client.
		assertEquals(PhotoSize.SIZE_480, photoMapper.getPhotoSize());
		assertEquals(Boolean.FALSE, exportMapper.useDefaultEmailClient());

		PhotoSize[] sizes = PhotoSize.values();
		// Index i must map to sizes[i], so the list's entry order has to match PhotoSize.values();
		// the last size chosen stays stored, which the reopened screen expects to be SIZE_768.
		for (int i = 0; i < sizes.length; i++) {
			choose(activity, SettingsScreenActivity.PHOTO_SIZE_PREFERENCE_KEY, i);
			assertEquals(sizes[i], photoMapper.getPhotoSize());
		}
		// Export type entry 1 turns photo selection off and entry 0 turns it back on.
		choose(activity, SettingsScreenActivity.EXPORT_TYPE_PREFERENCE_KEY, 1);
		assertEquals(false, photoMapper.getPhotoSelection());
		choose(activity, SettingsScreenActivity.EXPORT_TYPE_PREFERENCE_KEY, 0);
		assertEquals(true, photoMapper.getPhotoSelection());
		choose(activity, "send_with", 1);
		assertEquals(Boolean.TRUE, exportMapper.useDefaultEmailClient());
		choose(activity, "send_with", 0);
		assertEquals(Boolean.FALSE, exportMapper.useDefaultEmailClient());

		choose(activity, SettingsScreenActivity.UNITS_PREFERENCE_KEY, 1);
		// With imperial units 1609.344 m, one mile, is given in "mi"; element 1 of the returned
		// array is the unit.
		assertEquals("mi", MeasurementsUtil.getDistanceString(1609.344, activity)[1]);
		// For these two lists only the summary check inside choose applies.
		choose(activity, SettingsScreenActivity.RECORDING_FREQUENCY_PREFERENCE_KEY, 1);
		choose(activity, SettingsScreenActivity.MINIMUM_DISTANCE_PREFERENCE_KEY, 1);

		EditTextPreference email = (EditTextPreference) activity.findPreference(SettingsScreenActivity.FROM_EMAIL_ADDRESS_EDIT_TEXT_PREFERENCE_KEY);
		assertEquals("<email_address>", email.getSummary());
		// Only the change listener is called, so the stored address must come from the listener
		// itself.
		email.getOnPreferenceChangeListener().onPreferenceChange(email, "me@example.org");
		assertEquals("me@example.org", exportMapper.getReplyToEmail());

		// a new screen shows what is stored
		SettingsScreenActivity reopened = Robolectric.buildActivity(SettingsScreenActivity.class).setup().get();
		// SIZE_768 is the last size chosen in the loop, and Imperial is units entry 1.
		assertEquals(PhotoSize.SIZE_768.getLabel(), reopened.findPreference(SettingsScreenActivity.PHOTO_SIZE_PREFERENCE_KEY).getSummary());
		assertEquals("Imperial", reopened.findPreference(SettingsScreenActivity.UNITS_PREFERENCE_KEY).getSummary());
		assertEquals("me@example.org", reopened.findPreference(SettingsScreenActivity.FROM_EMAIL_ADDRESS_EDIT_TEXT_PREFERENCE_KEY).getSummary());
	}
}
