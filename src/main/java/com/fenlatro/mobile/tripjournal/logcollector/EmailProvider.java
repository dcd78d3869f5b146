/*
 * Keeps one feedback email address in a private SharedPreferences file. A placeholder default
 * stands for "no address saved", and isEmailStored reports whether the stored value differs from
 * it.
 */
package com.fenlatro.mobile.tripjournal.logcollector;

import android.content.Context;
import android.content.SharedPreferences;

public class EmailProvider {

	private static final String FEEDBACK_EMAIL_PREFERENCE_KEY = "FeedbackEmailPreferenceKey";
	/**
	 * Returned when the key is absent. If a caller saves exactly this string, isEmailStored still
	 * reports false.
	 */
	private static final String DEFAULT_EMAIL = "your@email.here";
	private static final String ID_FEEDBACK_EMAIL_PREFERENCES = "IdFeedbackEmailPreferences";
	
	private Context context;

	public EmailProvider(Context context){
		super();
		this.context = context;
	}

	
	public boolean isEmailStored(){
		String feedbackEmail = this.context.getSharedPreferences(
			ID_FEEDBACK_EMAIL_PREFERENCES, 
			Context.MODE_PRIVATE)
			.getString(FEEDBACK_EMAIL_PREFERENCE_KEY, DEFAULT_EMAIL);
		
		return !feedbackEmail.equals(DEFAULT_EMAIL);
	}
	
	public String getEmail(){
		return this.context.getSharedPreferences(
			ID_FEEDBACK_EMAIL_PREFERENCES, 
			Context.MODE_PRIVATE)
			.getString(FEEDBACK_EMAIL_PREFERENCE_KEY, DEFAULT_EMAIL);
	}
	
	public void setEmail(String email){
		SharedPreferences feedbackEmailPrefs = this.context
			.getSharedPreferences(
					ID_FEEDBACK_EMAIL_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = feedbackEmailPrefs.edit();
		editor.putString(FEEDBACK_EMAIL_PREFERENCE_KEY, email);
		
		// commit writes the change synchronously on the calling thread.
		editor.commit();
	}
}
