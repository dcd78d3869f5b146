/*
 * Binds one collapsible row per cluster setting of a settings group model. Each row shows the
 * cluster's icon, its title and a summary of its first base setting, and holds a nested list that
 * a BaseSettingsListAdapter fills with the cluster's base settings. Edits in that nested list call
 * back into this adapter's notifyDataSetChanged, so the rows rebind, and every bind also saves the
 * whole group model through ConfigurationService. Row views are recycled, with a holder kept in
 * each view's tag that finds each child view once.
 */
package com.fenlatro.mobile.tripjournal.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlatro.mobile.tripjournal.settings.configuration.BaseSetting;
import com.fenlatro.mobile.tripjournal.settings.configuration.ClusterSetting;
import com.fenlatro.mobile.tripjournal.settings.configuration.ConfigurationService;
import com.fenlatro.mobile.tripjournal.settings.configuration.ISettingsGroupModel;
import com.fenlatro.mobile.tripjournallite.R;

import java.text.MessageFormat;

public class ClusterSettingsListAdapter extends BaseAdapter {

	public ClusterSettingsListAdapter(Context context, ISettingsGroupModel settingsModel) {
		// Cache the LayoutInflate to avoid asking for a new one each time.
		mInflater = LayoutInflater.from(context);
		this.settingsModel = settingsModel;
		this.context = context;
	}

	public int getCount() {
		return settingsModel.getSettingsList().size();
	}

	public Object getItem(int position) {
		ClusterSetting currentSetting = settingsModel.getSettingsList().get(position);

		return currentSetting;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Make a view to hold each row.
	 * 
	 * @see android.widget.ListAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {

		// A ViewHolder keeps references to children views to avoid unneccessary
		// calls
		// to findViewById() on each row.
		ClusterSettingViewHolder holder = null;

		// When convertView is not null, we can reuse it directly, there is no
		// need
		// to reinflate it. We only inflate a new View when the convertView
		// supplied
		// by ListView is null.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.settings_screen_item, parent, false);

			// Creates a ViewHolder and store references to the children
			// views
			// we want to bind data to.
			holder = new ClusterSettingViewHolder(convertView);
			convertView.setTag(holder);

		} else {
			// Get the ViewHolder back to get fast access to the children views.
			holder = (ClusterSettingViewHolder) convertView.getTag();
		}

		// A click on the open arrow only asks for a redraw; each bind then resets the row to the
		// collapsed state set below, with the nested list gone and the closed arrow shown.
		holder.getOpenArrow().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ClusterSettingsListAdapter.this.notifyDataSetChanged();
			}
		});
		// The whole settings model is saved on every bind of every row, so values changed in the
		// nested lists are written out when this adapter redraws after an edit.
		ConfigurationService configurationService = ConfigurationService.getInstance();
		configurationService.save(settingsModel, context);

		holder.getbaseSettingsListView().setVisibility(View.GONE);
		holder.getValue().setVisibility(View.VISIBLE);
		holder.getClosedArrow().setVisibility(View.VISIBLE);
		holder.getOpenArrow().setVisibility(View.INVISIBLE);

		int backgroundId;
		// Row backgrounds alternate: position 0 gets the drawable ending in 1, position 1 the
		// other one, and position 2 the one ending in 1 again.
		if (position % 2 == 1) {
			backgroundId = R.drawable.ss_settings_list_item_background_drawable;
		} else {
			backgroundId = R.drawable.ss_settings_list_item_background_drawable1;
		}
		convertView.setBackgroundResource(backgroundId);

		ClusterSetting currentSetting = settingsModel.getSettingsList().get(position);

		holder.getItemIcon().setBackgroundResource(currentSetting.getIconId());

		holder.getTitle().setText(currentSetting.getTitle());

		// Only the first base setting feeds the row summary, so a cluster must hold at least one;
		// get(0) on an empty list throws.
		BaseSetting firstBaseSetting = currentSetting.getBaseSettingsList().get(0);
		if (firstBaseSetting.hasOptionsMap()) {
			// For a choice setting the stored value is a map key, so the summary shows the display
			// label mapped to it; a value with no entry gives null, and the length call below then
			// throws.
			String settingValueOptionsMap = firstBaseSetting.getOptionsMap().get(firstBaseSetting.getValue());
			// Summaries longer than 25 characters are cut to their first 25 and followed by three
			// dots through longEmailFormat, so a 30-character label shows as 25 characters and
			// "...".
			if (settingValueOptionsMap.length() > 25) {
				holder.getValue().setText(MessageFormat.format(longEmailFormat, new Object[] { settingValueOptionsMap.substring(0, 25) }));
			} else {
				holder.getValue().setText(settingValueOptionsMap);
			}
		} else {
			String settingValueEditText = currentSetting.getBaseSettingsList().get(0).getValue().toString();
			if (settingValueEditText.length() > 25) {
				holder.getValue().setText(MessageFormat.format(longEmailFormat, new Object[] { settingValueEditText.substring(0, 25) }));
			} else {
				holder.getValue().setText(settingValueEditText);
			}
		}

		// A new nested adapter is made on each bind with this adapter passed for notification, so
		// an option pick or an Enter in a nested row refreshes the cluster rows and triggers the
		// save above.
		BaseSettingsListAdapter itemSettingsAdapter = new BaseSettingsListAdapter(this, context, settingsModel.getSettingsList()
				.get(position));
		holder.getbaseSettingsListView().setAdapter(itemSettingsAdapter);
		holder.getbaseSettingsListView().setDivider(null);
		holder.getbaseSettingsListView().setDividerHeight(0);
		holder.getbaseSettingsListView().setBackgroundDrawable(null);

		// The nested list's height is set to the sum of its rows' heights, as computed below, so
		// it covers every base setting of the cluster.
		int settingHeight = getClusterSettingHeight(currentSetting);

		holder.getbaseSettingsListView().getLayoutParams().height = settingHeight;
		parent.getParent().recomputeViewAttributes(holder.getbaseSettingsListView());

		// Important to return the view, that's what is going to be displayed to
		// the end user
		return convertView;
	}

	/**
	 * Adds 26 pixels per option of each choice setting and 26 per text setting; a cluster with one
	 * three-option setting and one text setting gives 3 * 26 + 26 = 104. This is the same 26 per
	 * option that BaseSettingsListAdapter uses for its options list.
	 */
	private int getClusterSettingHeight(ClusterSetting currentSetting) {
		int settingHeight = 0;
		for (BaseSetting bs : currentSetting.getBaseSettingsList()) {
			if (bs.hasOptionsMap()) {
				int noOptions = bs.getOptionsMap().size();
				settingHeight += noOptions * 26;
			} else {
				settingHeight += 26;
			}
		}
		return settingHeight;
	}

	/**
	 * Holds one row's child views; each getter looks its view up on the first call and returns the
	 * cached view after that.
	 */
	static class ClusterSettingViewHolder {

		ClusterSettingViewHolder(View baseView) {
			this.baseView = baseView;
		}

		ListView getbaseSettingsListView() {
			if (baseSettingsListView == null) {

				baseSettingsListView = (ListView) baseView.findViewById(R.id.settings_screen_basesettings_list_view);

			}
			return baseSettingsListView;
		}

		ImageButton getOpenArrow() {
			if (openArrow == null) {

				openArrow = (ImageButton) baseView.findViewById(R.id.settings_screen_item_open_arrow);

			}
			return openArrow;
		}

		ImageView getClosedArrow() {
			if (closedArrow == null) {

				closedArrow = (ImageView) baseView.findViewById(R.id.settings_screen_item_close_arrow);

			}
			return closedArrow;
		}

		ImageView getItemIcon() {
			if (itemIcon == null) {

				itemIcon = (ImageView) baseView.findViewById(R.id.settings_screen_item_icon);

			}
			return itemIcon;
		}

		TextView getTitle() {
			if (title == null) {

				title = (TextView) baseView.findViewById(R.id.settings_screen_item_setting_title);

			}
			return title;
		}

		TextView getValue() {
			if (value == null) {

				value = (TextView) baseView.findViewById(R.id.settings_screen_item_setting_value);

			}
			return value;
		}

		private View baseView;
		private TextView title = null;
		private TextView value = null;
		private ImageView itemIcon = null;
		private ImageButton openArrow = null;
		private ImageView closedArrow = null;
		private ListView baseSettingsListView = null;
	}

	// private items
	private LayoutInflater mInflater;
	private ISettingsGroupModel settingsModel;
	/**
	 * MessageFormat pattern that puts three dots after a cut summary.
	 */
	private static final String longEmailFormat = "{0}...";
	private static final String TAG = "ClusterSettingsListAdapter";
	private Context context;
}
