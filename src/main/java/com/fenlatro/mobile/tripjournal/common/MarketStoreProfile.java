package com.fenlatro.mobile.tripjournal.common;

import android.app.Activity;
import android.content.Context;

/**
 * The store the application is built for, with its analytics key and its authorization step.
 */
public enum MarketStoreProfile {
	ANDROID_MARKET("ANDROID_MARKET_FLURRY_KEY"),
	ANDROID_MARKET_LITE("ANDROID_MARKET_LITE_FLURRY_KEY");

	private final String flurryKey;

	private MarketStoreProfile(String flurryKey) {
		this.flurryKey = flurryKey;
	}

	/**
	 * The key of the analytics sessions.
	 */
	public String getFlurryKey() {
		return flurryKey;
	}

	/**
	 * The Android Market stores need no authorization code: the Market itself handles purchases.
	 */
	public boolean needsAuthorizationCode(Context context) {
		return false;
	}

	/**
	 * Nothing to authorize for the Android Market stores.
	 */
	public void performAuthorization(Activity activity) {
	}
}
