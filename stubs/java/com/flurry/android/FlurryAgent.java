// Stand-in for com.flurry.android.FlurryAgent (Flurry analytics; no served version has these
// members). Records the sessions and events it is given, in memory. Only the members the project calls.
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Flurry analytics agent (no analytics service here): it records the sessions and
 * events it is given, in memory, instead of sending them.
 */
public class FlurryAgent {

	private static final List<String> EVENTS = new ArrayList<String>();

	/**
	 * Records the start of a session.
	 */
	public static synchronized void onStartSession(Context context, String apiKey) {
		EVENTS.add("startSession:" + apiKey);
	}

	/**
	 * Records the end of a session.
	 */
	public static synchronized void onEndSession(Context context) {
		EVENTS.add("endSession");
	}

	/**
	 * Records an event.
	 */
	public static synchronized void onEvent(String eventId) {
		EVENTS.add(eventId);
	}

	/**
	 * Records an event with its parameters.
	 */
	public static synchronized void onEvent(String eventId, Map<String, String> parameters) {
		EVENTS.add(eventId + parameters);
	}

	/**
	 * The recorded sessions and events, oldest first.
	 */
	public static synchronized List<String> getEvents() {
		return new ArrayList<String>(EVENTS);
	}
}
