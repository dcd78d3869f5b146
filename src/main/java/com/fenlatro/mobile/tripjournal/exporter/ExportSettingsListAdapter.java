/*
 * Adapter for the photo-export settings list. Each row shows one ClusterSetting from the
 * ConfigurationService model, with its icon, its title and a value. Recycled rows keep an
 * ExportSettingsHolder in their tag, and refreshListItems reloads the model and redraws the list.
 * The value text is the option label of the setting's first base setting when that setting has an
 * options map; otherwise it depends on the export type.
 */
package com.fenlatro.mobile.tripjournal.exporter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlatro.mobile.tripjournal.settings.configuration.BaseSetting;
import com.fenlatro.mobile.tripjournal.settings.configuration.ClusterSetting;
import com.fenlatro.mobile.tripjournal.settings.configuration.ConfigurationService;
import com.fenlatro.mobile.tripjournal.settings.configuration.SettingsGroupPhotoExport;
import com.fenlatro.mobile.tripjournallite.R;

public class ExportSettingsListAdapter extends BaseAdapter {

    /**
     * Looks each child view up lazily, on first access, and caches it, so a recycled row calls
     * findViewById at most once per view.
     */
    static class ExportSettingsHolder {
        private TextView title = null;
        private TextView value = null;
        private ImageView itemIcon = null;

        private View baseView;

        ExportSettingsHolder(final View base) {
            this.baseView = base;
        }

        ImageView getItemIcon() {
            if (itemIcon == null) itemIcon = (ImageView) baseView.findViewById(R.id.export_settings_item_icon);
            return itemIcon;
        }

        TextView getTitle() {
            if (title == null) title = (TextView) baseView.findViewById(R.id.export_settings_item_title);
            return title;
        }

        TextView getValue() {
            if (value == null) value = (TextView) baseView.findViewById(R.id.export_settings_item_value);
            return value;
        }
    }

    private LayoutInflater mInflater;
    private SettingsGroupPhotoExport settingsModel;
    private ExportType exportType;
    private Context context;

    /**
     * refreshSettings runs before exportType is assigned; this is fine because it never reads
     * exportType.
     */
    public ExportSettingsListAdapter(final Context context, final ExportType exportType) {
        this.context = context;
        this.mInflater = LayoutInflater.from(context);
        refreshSettings(context);
        this.exportType = exportType;
    }

    private void refreshSettings(final Context context) {
        ConfigurationService settingsFactory = ConfigurationService.getInstance();
        // Replaces the model on each refresh; getCount, getItem and getView all read this field.
        settingsModel = settingsFactory.get(
                new SettingsGroupPhotoExport(context), context);
    }

    public void refreshListItems() {
        refreshSettings(context);
        notifyDataSetChanged();
    }

    public int getCount() {
        return settingsModel.getSettingsList().size();
    }

    public Object getItem(final int position) {
        ClusterSetting currentSetting = settingsModel.getSettingsList().get(position);
        return currentSetting;
    }

    /**
     * The id is just the position, so it is not stable when a refresh reorders the settings.
     */
    public long getItemId(final int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        ExportSettingsHolder holder;

        if (convertView == null) {
            // Passing parent with attachToRoot false gives the row the parent's layout params but
            // lets the list attach the view itself.
            convertView = mInflater.inflate(R.layout.export_settings_list_item, parent, false);

            holder = new ExportSettingsHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ExportSettingsHolder) convertView.getTag();
        }

        ClusterSetting currentSetting = settingsModel.getSettingsList().get(position);

        holder.getItemIcon().setBackgroundResource(currentSetting.getIconId());
        holder.getTitle().setText(currentSetting.getTitle());

        updateSettingValue(holder, currentSetting);

        return convertView;
    }

    private void updateSettingValue(ExportSettingsHolder holder, ClusterSetting currentSetting) {
        // Only the first base setting is considered, and the list must be non-empty or get(0)
        // throws. The stored value is the key into the options map, so a map of {1 -> "Small"}
        // with value 1 shows "Small".
        if (currentSetting.getBaseSettingsList().get(0).hasOptionsMap()) {
            String value = currentSetting.getBaseSettingsList().get(0).getOptionsMap()
                    .get(currentSetting.getBaseSettingsList().get(0).getValue());
            holder.getValue().setText(value);
        } else {

            // For FLICKR, TWITTER and YOUTUBE no case matches and the value view's text is not set
            // here.
            switch (exportType) {
                case PICASA:
                    // Shows the raw setting value's toString, since there is no options map to
                    // translate it into a label.
                    holder.getValue().setText(
                            "" + currentSetting.getBaseSettingsList().get(0).getValue().toString());
                    break;
                case FACEBOOK:
                    holder.getValue().setText("facebook user");
                    break;
            }
        }
    }
}
