package com.fenlatro.mobile.tripjournal.settings;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.fenlatro.mobile.tripjournal.common.TextInputValidator;
import com.fenlatro.mobile.tripjournal.settings.configuration.BaseSetting;
import com.fenlatro.mobile.tripjournal.settings.configuration.ClusterSetting;
import com.fenlatro.mobile.tripjournallite.R;

import java.util.Map;

/**
 * Adapter for the settings inside one cluster. Each row is either a list of choices or a free-text
 * value field, and every stored change is reported to adapterForNotify so the enclosing row
 * redraws.
 */
public class BaseSettingsListAdapter extends BaseAdapter {

	public BaseSettingsListAdapter(BaseAdapter adapterForNotify, Context context, ClusterSetting listItemSettingModel) {
		// Cache the LayoutInflate to avoid asking for a new one each time.
		mInflater = LayoutInflater.from(context);
		this.listItemSettingModel = listItemSettingModel;
		this.context = context;
		this.adapterForNotify = adapterForNotify;
	}

	public int getCount() {
		return listItemSettingModel.getBaseSettingsList().size();
	}

	public Object getItem(int position) {
		return listItemSettingModel.getBaseSettingsList().get(position);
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
		BaseSettingViewHolder holder = null;

		// When convertView is not null, we can reuse it directly, there is no
		// need
		// to reinflate it. We only inflate a new View when the convertView
		// supplied
		// by ListView is null.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.settings_screen_basesetting_item, parent, false);

			// Creates a ViewHolder and store references to the children
			// views
			// we want to bind data to.
			holder = new BaseSettingViewHolder(convertView);
			convertView.setTag(holder);

		} else {
			// Get the ViewHolder back to get fast access to the children views.
			holder = (BaseSettingViewHolder) convertView.getTag();
		}

		// Holders come from recycled rows. Each branch below shows the widgets it uses and hides
		// those it does not use.
		BaseSetting currentSetting = listItemSettingModel.getBaseSettingsList().get(position);
		holder.getOptionsList().setDivider(null);
		holder.getOptionsList().setDividerHeight(0);
		holder.getOptionsList().setBackgroundDrawable(null);

		final BaseSetting currentSettingForInnerClasses = currentSetting;
		final BaseSettingViewHolder finalHolder = holder;

		if (currentSetting.hasOptionsMap()) {

			finalHolder.getValueEditText().setVisibility(View.GONE);
			finalHolder.getEmailAlert().setVisibility(View.GONE);
			finalHolder.getOptionsList().setVisibility(View.VISIBLE);

			Map<Object, String> currentOptionsMap = currentSetting.getOptionsMap();
			// Row i of the options list is treated as keysArray[i]. This relies on keySet() and
			// values() of the same map iterating in the same order. For an empty map, toArray
			// returns the given one-slot array holding null.
			final Object[] keysArray = currentOptionsMap.keySet().toArray(new Object[1]);
			final OptionsListAdapter optionAdapter = new OptionsListAdapter(context, currentSetting,
					R.layout.settings_screen_item_option);

			int noOptions = currentSetting.getOptionsMap().size();

			// The height is set in raw units of 26 per option, so 4 options give 104. It must use
			// the same 26 as ClusterSettingsListAdapter.getClusterSettingHeight.
			holder.getOptionsList().getLayoutParams().height = noOptions * 26;
			parent.getParent().recomputeViewAttributes(holder.getOptionsList());

			finalHolder.getOptionsList().setAdapter(optionAdapter);

			AdapterView.OnItemClickListener onItemSelectedListener = new AdapterView.OnItemClickListener() {

				// Here position is the tapped option's index, not the row's.
				public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {

					// The key is stored, not the label shown; labels are looked up again from the
					// map when drawn.
					currentSettingForInnerClasses.setValue(keysArray[position]);
					finalHolder.getValueEditText().setVisibility(View.VISIBLE);

					// Redraw the option rows so the new choice gets the selected style, and the
					// outer list so its summary picks up the value.
					optionAdapter.notifyDataSetChanged();
					adapterForNotify.notifyDataSetChanged();
				}
			};
			holder.getOptionsList().setOnItemClickListener(onItemSelectedListener);

		} else {

			holder.getOptionsList().setVisibility(View.GONE);
			holder.getValueEditText().setVisibility(View.VISIBLE);
			holder.getEmailAlert().setVisibility(View.VISIBLE);

			final EditText valueEditText = holder.getValueEditText();
			// Settings without an options map must hold a String value, or this cast throws
			// ClassCastException.
			valueEditText.setText((String) currentSetting.getValue());
			valueEditText.setBackgroundColor(Color.TRANSPARENT);

			if (currentSetting.isPasswordSetting()) {
				/* configures the password to be displayed masked */
				valueEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
			} else {
				valueEditText.setTransformationMethod(SingleLineTransformationMethod.getInstance());
			}

			View.OnKeyListener keyListener = new View.OnKeyListener() {
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					boolean retval = false;
					InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
					// Only the ACTION_DOWN of Enter is handled, so one press is not processed
					// twice.
					if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
						// Empty text or the untouched placeholder is not stored. The placeholder
						// is restored and false is returned, so the key event is not consumed.
						if (valueEditText.getText().toString().equals("") || EMAIL_ADDRESS.equals(valueEditText.getText().toString())) {
							valueEditText.setText(EMAIL_ADDRESS);
							imm.hideSoftInputFromWindow(finalHolder.getOptionsList().getWindowToken(),
									InputMethodManager.RESULT_UNCHANGED_SHOWN);
						} else {

							// A real entry is stored and the key is consumed. It is not checked
							// against the email validator here.
							currentSettingForInnerClasses.setValue(valueEditText.getText().toString());
							finalHolder.getOptionsList().setVisibility(View.VISIBLE);

							imm.hideSoftInputFromWindow(finalHolder.getOptionsList().getWindowToken(),
									InputMethodManager.RESULT_UNCHANGED_SHOWN);

							adapterForNotify.notifyDataSetChanged();
							retval = true;
						}
					}

					return retval;
				}
			};

			/*
			 * the following 2 blocks of code will show the alert for type of email address, right or wrong one
			 */
			final ImageView emailAlert = holder.getEmailAlert();
			// The icon starts from the text just bound; empty text always shows the wrong-address
			// icon.
			String email = valueEditText.getText().toString();
			if (!email.equals("") && TextInputValidator.validateEmailAddress(email))
				emailAlert.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.sf_correct_email_address));
			else
				emailAlert.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.sf_wrong_email_address));

			// The watcher of the row's earlier binding is replaced, not kept beside the new one.
			valueEditText.removeTextChangedListener(holder.emailWatcher);
			valueEditText.addTextChangedListener(holder.emailWatcher = new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Every edit re-checks the whole text, not just the changed span.
					if (TextInputValidator.validateEmailAddress(valueEditText.getText().toString()))
						emailAlert.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.sf_correct_email_address));
					else
						emailAlert.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.sf_wrong_email_address));

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {

				}
			});

			/*
			 * When the edit text loses focus, its text is stored as the setting value
			 */
			View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// Losing focus stores whatever is typed, without the empty or placeholder
					// check done on Enter.
					if (!hasFocus) {
						currentSettingForInnerClasses.setValue(valueEditText.getText().toString());
					}
				}
			};
			valueEditText.setOnFocusChangeListener(focusListener);
			valueEditText.setOnKeyListener(keyListener);
		}

		// Important to return the view, that's what is going to be displayed to
		// the end user
		return convertView;
	}

	// private items
	private LayoutInflater mInflater;
	private ClusterSetting listItemSettingModel;
	private Context context;
	private BaseAdapter adapterForNotify;
	/**
	 * Placeholder text. The Enter handler treats it like empty input.
	 */
	public static final String EMAIL_ADDRESS = "<email address>";

	/**
	 * Looks up child views lazily and caches them on the recycled row.
	 */
	static class BaseSettingViewHolder {

		public BaseSettingViewHolder(View baseView) {
			this.baseView = baseView;
		}

		EditText getValueEditText() {
			if (valueEditText == null) {
				valueEditText = (EditText) baseView.findViewById(R.id.settings_screen_item_value_edit_text);
				// Background and input type are applied only once, on the first lookup for this
				// row view.
				valueEditText.setBackgroundResource(R.drawable.pe_credentials_background);
				valueEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			}
			return valueEditText;
		}

		ImageView getEmailAlert() {
			// Unlike the other getters, this one repeats findViewById on every call.
			emailAlert = (ImageView) baseView.findViewById(R.id.settings_email_alert);
			return emailAlert;
		}

		ListView getOptionsList() {
			if (optionsList == null) {
				optionsList = (ListView) baseView.findViewById(R.id.settings_screen_options_list_view);
			}
			return optionsList;
		}

		private View baseView = null;

		private ListView optionsList = null;
		private EditText valueEditText = null;
		private ImageView emailAlert = null;
		private TextWatcher emailWatcher = null;
	}

	private static final String TAG = "BaseSettingsListAdapter";

}
