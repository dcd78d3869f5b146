package com.fenlatro.mobile.tripjournal.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.fenlatro.mobile.tripjournallite.R;

/**
 * Checks the network connection before an upload.
 */
public class NetworkUtils {

	/**
	 * Returns true when a network is connected; otherwise tells the user when asked.
	 */
	public static boolean isNetworkAvailable(Context context, boolean showMessage) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		boolean available = info != null && info.isConnected();
		if (!available && showMessage) {
			Toast.makeText(context, R.string.Internet_connection_problem, Toast.LENGTH_LONG).show();
		}
		return available;
	}
}
