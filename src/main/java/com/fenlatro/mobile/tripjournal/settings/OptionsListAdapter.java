/*
 * Shows the display labels of one choice setting's options map as rows, and styles the label that
 * matches the setting's current value as the selected one.
 */
package com.fenlatro.mobile.tripjournal.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenlatro.mobile.tripjournal.settings.configuration.BaseSetting;
import com.fenlatro.mobile.tripjournallite.R;

public class OptionsListAdapter extends ArrayAdapter<String> {
	Context context;
	String[] items;
	BaseSetting currentSetting;

	public OptionsListAdapter(Context c, BaseSetting currentSetting, int resource) {
		// The labels come from values() in map order, and BaseSettingsListAdapter maps a clicked
		// position back through keySet() of the same map, so both orders must agree.
		super(c, resource, currentSetting.getOptionsMap().values().toArray(new String[1]));
		context = c;

		items = currentSetting.getOptionsMap().values().toArray(new String[1]);
		this.currentSetting = currentSetting;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.settings_screen_item_option, null);
		}

		TextView label = (TextView) convertView.findViewById(R.id.settings_screen_item_option_text_view);

		label.setText(items[position]);

		// The label is compared with the label of the stored key, so two options with the same
		// label would both show as selected.
		if (items[position].equals(currentSetting.getOptionsMap().get(currentSetting.getValue()))) {
			label.setTextAppearance(context, R.style.SettingsScreen_setting_value);
		} else {
			label.setTextAppearance(context, R.style.SettingsScreen_setting_option_item);
		}

		return convertView;

	}
}
