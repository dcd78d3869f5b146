/*
 * Reads the export sender choice and the reply-to address from the private "ExportTypePreference"
 * preferences file. Each call opens the file again, so results reflect the last saved values, and
 * the Context given to the constructor must stay usable as long as the mapper is used.
 */
package com.fenlatro.mobile.tripjournal.settings.mapper;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedHashMap;
import java.util.Map;

public class ExportTypeSettingsMapper {

	public static final String EXPORT_TYPE_PREFERENCE = "ExportTypePreference";
	public static final String EXPORT_SERVER_TYPE_PREFERENCE = "ExportServerTypePreference";
	public static final String EXPORT_EMAIL_ADDRESS_PREFERENCE = "ExportEmailAddressPreference";
	public static final String EXPORT_DEFAULT_EMAIL_ADDRESS = "<email_address>";
	
	private Context context;
	/**
	 * Maps each stored sender label to whether the phone's email client is used; the LinkedHashMap
	 * keeps insertion order.
	 */
	private static Map<String, Boolean> sendWithOptions = new LinkedHashMap<String, Boolean>();
	static {
	    sendWithOptions.put("Phone's email client", true);
	    sendWithOptions.put("Trip Journal server", false);
	}
	
	public ExportTypeSettingsMapper(Context context) {
		this.context = context;
	}

	public Boolean useDefaultEmailClient() {
        SharedPreferences preferences = context.getSharedPreferences(EXPORT_TYPE_PREFERENCE, Context.MODE_PRIVATE);
        // With nothing saved, the server label is used, so the result is false; a stored label
        // that is not a key here makes the lookup return null.
        String serverType = preferences.getString(EXPORT_SERVER_TYPE_PREFERENCE, "Trip Journal server");
		return sendWithOptions.get(serverType);
	}

	public String getReplyToEmail() {
        SharedPreferences preferences = context.getSharedPreferences(EXPORT_TYPE_PREFERENCE, Context.MODE_PRIVATE);
        // Returns null when no address has been saved.
        return preferences.getString(EXPORT_EMAIL_ADDRESS_PREFERENCE, null);
	}
	
}
