/*
 * Forwards session, event and screen-view logging to Flurry through one shared private Statistics
 * implementation, but only while the log.statistics configuration flag is true. Every public
 * method reads that flag through PropertiesUtil, so PropertiesUtil.init must have run first or the
 * call throws IllegalStateException. Session start passes the Flurry key of the market profile,
 * and screen views are sent as ordinary events.
 */
package com.fenlatro.mobile.tripjournal.common;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.Map;

/**
 * This class logs different events in statistic tool.
 *
 */
public class StatisticsLog {

	/**
	 * This interface is the only path from the public static methods to the analytics library, and
	 * STATISTICS holds its only implementation.
	 */
	private interface Statistics {
		void logStart(Context context);
		void logEnd(Context context);
		void logEvent(String event);
		void logScreenView(String screenName);
		void logEventWithParam(String eventName, Map<String,String> params);
	}

    private static class FlurryStatistics implements Statistics {
        @Override
        public void logEnd(Context context) {
            FlurryAgent.onEndSession(context);
        }

        @Override
        public void logEvent(String eventName) {
            FlurryAgent.onEvent(eventName);
        }

        @Override
		public void logStart(Context context) {
			FlurryAgent.onStartSession(context, PropertiesUtil.getMarket().getFlurryKey());
		}

        @Override
        public void logScreenView(String screen) {
            // A screen view becomes an event named "View" plus the screen name, so "Settings"
            // gives "ViewSettings".
            FlurryAgent.onEvent("View"+screen);
        }

        @Override
        public void logEventWithParam(String eventName, Map<String, String> params) {
            FlurryAgent.onEvent(eventName,params);
        }
    }

	private static final String TAG = "StatisticsLog";
	private static final Statistics STATISTICS = new FlurryStatistics();
	
	/**
	 * Logs application start.
	 * @param context
	 */
	public static void logStartSession(Context context) {
		if (PropertiesUtil.isLogStatisticsEnabled()) {
			LoggingUtil.d(TAG, "Log start session.");
			STATISTICS.logStart(context);
		}
	}
	
	/**
	 * Logs application end.
	 * @param context
	 */
	public static void logEndSession(Context context) {
		if (PropertiesUtil.isLogStatisticsEnabled()) {
			LoggingUtil.d(TAG, "Log end session.");
			STATISTICS.logEnd(context);
		}
	}

    /**
     * Logs viewed screen.
     * @param viewName the name of the viewed screen
     */
    public static void logScreenView(String viewName) {
        if (PropertiesUtil.isLogStatisticsEnabled()) {
            LoggingUtil.d(TAG,"Log event: "+viewName);
            STATISTICS.logScreenView(viewName);
        }
    }

	/**
	 * Logs event.
	 * @param eventName
	 */
	public static void logEvent(String eventName) {
		if (PropertiesUtil.isLogStatisticsEnabled()) {
			LoggingUtil.d(TAG, "Log event: " + eventName);
			STATISTICS.logEvent(eventName);
		}
	}

    /**
     * Uses the same flag check as the other methods, then hands the parameter map to
     * FlurryAgent.onEvent together with the event name.
     */
    public static void logEventWithParams(String eventName, Map<String, String> params){
        if (PropertiesUtil.isLogStatisticsEnabled()){
            LoggingUtil.d(TAG,"Log event: "+eventName);
            STATISTICS.logEventWithParam(eventName, params);
        }
    }
}
