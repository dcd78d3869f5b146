// Stand-in for the Android Market in-app billing library (net.robotmedia.billing, served by no
// registry); it answers unpaid. Only the members the project calls.
package net.robotmedia.billing.utils;

import android.content.Context;
import android.provider.Settings;

/**
 * Stand-in for the in-app billing library's password generator: a password bound to this
 * application on this device.
 */
public class ObfuscatorPasswordGenerator {

	/**
	 * The package name and the device id.
	 */
	public static String getPassword(Context context) {
		String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return context.getPackageName() + deviceId;
	}
}
