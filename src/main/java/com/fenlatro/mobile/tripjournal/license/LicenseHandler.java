package com.fenlatro.mobile.tripjournal.license;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.common.NetworkUtils;
import com.fenlatro.mobile.tripjournal.license.storage.PreferenceObfuscator;
import com.fenlatro.mobile.tripjournallite.R;

import java.lang.ref.WeakReference;
import java.util.List;

import net.robotmedia.billing.utils.AESObfuscator;
import net.robotmedia.billing.utils.ObfuscatorPasswordGenerator;

/**
 * This class is responsible with handling the licensing of the TripJournal Lite application,
 * based on the installation and licensing status of the TripJournal Full application.
 */
public class LicenseHandler {
	private static final String TAG = "LicenseHandler";
	
	/**
	 * These action, permission, extra and command names must match the ones the full application
	 * sends and expects, or no response is ever received.
	 */
	private static final String LICENSE_RESPONSE_BROADCAST_INTENT = "com.fenlatro.mobile.tripjournalfull.license.LICENSE_RESPONSE";
	private static final String TRIP_JOURNAL_LICENSE_STATUS_VIEW_PERMISSION = "com.fenlatro.mobile.tripjournalfull.VIEW_LICENSE_STATUS";
	private static final String TRIP_JOURNAL_LICENSE_STATUS_EXTRA = "com.fenlatro.mobile.tripjournalfull.LICENSE_STATUS";
	private static final String TRIP_JOURNAL_LICENSE_ERROR_REASON_EXTRA = "com.fenlatro.mobile.tripjournalfull.LICENSE_ERROR_REASON";
	private static final String TRIP_JOURNAL_COMMAND_EXTRA = "com.fenlatro.mobile.tripjournalfull.COMMAND";
	private static final String TRIP_JOURNAL_KEY_PACKAGE_NAME = "com.fenlatro.mobile.tripjournalfull";
	private static final String LICENSE_SERVICE = "com.fenlatro.mobile.tripjournalfull.licensing.LICENSE_SERVICE";
	private static final String LICENSE_DATA_SHARED_PREF = "com.fenlatro.mobile.tripjournal.data";
	private static final String CACHED_STATUS = "CACHED_STATUS";
	private static final String CHECK_LICENSE_COMMAND = "CheckLicense";
	
	private static final String ALLOW = "ALLOW";
	private static final String DONT_ALLOW = "DONT_ALLOW";
	private static final String ERROR = "ERROR";
	
	/**
	 * Minimum versionCode of the full application; lower codes give INVALID_VERSION.
	 */
	private static final int TRIP_JOURNALL_FULL_5_7_VERSION_CODE = 48;
	
	/** Salt for the preference obfuscator (placeholder values). */
	private final byte[] salt = new byte[] {
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0
	};

	private final PreferenceObfuscator obfuscator;
	/**
	 * Held weakly, so get() may return null once the context is gone.
	 */
	private WeakReference<Context> weakContextReference;

	public enum ApplicationErrorCode {
		/** Reason for license verification failing. Invalid package name status returned from check license call. */
		INVALID_PACKAGE_NAME,
		/** Reason for license verification failing. Non-matching UID status returned from check license call. */
		NON_MATCHING_UID,
		/** Reason for license verification failing. Not-marked-as-managed status returned from check license call. */
		NOT_MARKET_MANAGED,
		/** Reason for license verification failing. Check-in-progress status returned from check license call. */
		CHECK_IN_PROGRESS,
		/** Reason for license verification failing. Invalid Public Key status returned from check license call. */
		INVALID_PUBLIC_KEY,
		/** Reason for license verification failing. Missing Permission status returned from check license call. */
		MISSING_PERMISSION;
	}
	
	/**
	 * The enum representing the possible statuses of the application installation and/or licensing
	 * processes
	 */
	public enum Status {
		/**
		 * checkInstallStatus returns ordinals of these constants, with -1 meaning an acceptable
		 * install. -1 can never clash with an ordinal.
		 */
		NOT_LICENSED, LICENSED, NOT_INSTALLED, INVALID_VERSION, 
		NO_NETWORK	;
	}

	public LicenseHandler(Context context) {
		weakContextReference = new WeakReference<Context>(context);
		obfuscator = new PreferenceObfuscator(context
				.getSharedPreferences(LICENSE_DATA_SHARED_PREF,
						Context.MODE_PRIVATE), new AESObfuscator(salt,
				ObfuscatorPasswordGenerator.getPassword(context)));
	}

	
	/**
	 * Checks all the possible scenarios for ensuring that a valid Trip Journal Full application is installed on the
	 * current device, including the installation and licensing status.
	 * 
	 * @return a {@link Status} enum instance.
	 */
	public Status getTripJournalFullApplicationStatus() {
		// Only LICENSED is ever cached. Once it is stored, the install, version, network and
		// license checks are all skipped.
		String cachedStatus = obfuscator.getString(CACHED_STATUS, null);
		Status status;
		if (cachedStatus != null && cachedStatus.equals(Status.LICENSED.name())) {
			status = Status.LICENSED;
		} else {
			// Checks run in this order: installed, then version, then network, then the remote
			// license check.
			int installStatus = checkInstallStatus();
			status = installStatus == Status.NOT_INSTALLED.ordinal() ? Status.NOT_INSTALLED : installStatus
					== Status.INVALID_VERSION.ordinal() ? Status.INVALID_VERSION : !NetworkUtils.isNetworkAvailable(weakContextReference.get(), true) ? Status.NO_NETWORK : checkApplicationLicense(); 
		}
		return status;
	}

	/**
	 * Performs a licensing verification check through the existing mechanism
	 * provided by the LicenseService.
	 * 
	 * @return an enum type representing the license check status.
	 */
	private Status checkApplicationLicense() {
		final ProgressDialog progressDialog = ProgressDialog.show(weakContextReference.get(), weakContextReference.get().
				getString(R.string.license_progress_dialog_title),
				weakContextReference.get().getString(R.string.license_progress_dialog_content));
		// Lets the anonymous receiver record its result in a shared object.
		final StatusHolder statusHolder = new StatusHolder();
		BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				// Only the license response action is acted on.
				if (intent.getAction().equals(LICENSE_RESPONSE_BROADCAST_INTENT)) {
					String status = intent.getStringExtra(TRIP_JOURNAL_LICENSE_STATUS_EXTRA);
					if (ALLOW.equals(status)) {
						statusHolder.status = Status.LICENSED;
						// Only a positive result is persisted; NOT_LICENSED is re-checked on every
						// call.
						obfuscator.putString(CACHED_STATUS, Status.LICENSED.name());
					} else if (DONT_ALLOW.equals(status)) {
						statusHolder.status = Status.NOT_LICENSED;
						
					} else {
						if (ERROR.equals(status)) {
							LoggingUtil.e(TAG,"There was an error while performing"
									+ " the license check. The LicenseService returned: " + status + " message: " 
							 + intent.getStringExtra(TRIP_JOURNAL_LICENSE_ERROR_REASON_EXTRA));
							// Enum.valueOf throws NullPointerException if the reason extra is
							// missing, and IllegalArgumentException for an unknown name.
							switch (ApplicationErrorCode.valueOf(intent.getStringExtra(TRIP_JOURNAL_LICENSE_ERROR_REASON_EXTRA))) {
							case CHECK_IN_PROGRESS:
								// Returns before cleanup, leaving the receiver registered and the
								// dialog shown, so a later response is still handled.
								return;
							case INVALID_PACKAGE_NAME:
								statusHolder.status =  Status.NOT_LICENSED;
								break;
							case INVALID_PUBLIC_KEY:
								statusHolder.status  = Status.NOT_LICENSED;
								break;
							case MISSING_PERMISSION:
								statusHolder.status = Status.NOT_LICENSED;
								break;
							case NON_MATCHING_UID:
								statusHolder.status = Status.NOT_LICENSED;
								break;
							case NOT_MARKET_MANAGED:
								statusHolder.status = Status.NOT_LICENSED;
								break;
							default:
								statusHolder.status = Status.NOT_LICENSED;
								break;
							}
						} else {
							LoggingUtil.e(TAG,"There was an error while performing"
									+ " the license check. The LicenseService returned: " + status + " message: " 
							 + intent.getStringExtra(TRIP_JOURNAL_LICENSE_ERROR_REASON_EXTRA));
							// Any status other than ALLOW, DONT_ALLOW or ERROR, including a
							// missing one, throws here before the dialog is dismissed or the
							// receiver unregistered.
							throw new IllegalStateException(
								"The LicenseService did not returned a valid response." );
						}
					}
					// Cleanup runs only while the context is still reachable.
					if (weakContextReference.get() != null) {
						progressDialog.dismiss();
						weakContextReference.get().unregisterReceiver(this);
					}
				}
			}
		};
		// Only senders holding the permission can deliver this broadcast. The receiver is
		// registered before the service is started so the response is not missed.
		weakContextReference.get().registerReceiver(broadcastReceiver,
				new IntentFilter(LICENSE_RESPONSE_BROADCAST_INTENT),
				TRIP_JOURNAL_LICENSE_STATUS_VIEW_PERMISSION, null);
		Intent intent = new Intent(LICENSE_SERVICE);
		intent.putExtra(TRIP_JOURNAL_COMMAND_EXTRA,
				CHECK_LICENSE_COMMAND);
		weakContextReference.get().startService(intent);
		return statusHolder.status;
	}

	/**
	 * Verifies the installation status of the Trip Journal Full
	 * application.
	 * 
	 * @return -1 if the version of installed Trip Journal Full application
	 *         meets the expectations, otherwise the ordinal of
	 *         {@link Status#INVALID_VERSION} or {@link Status#NOT_INSTALLED}.
	 */
	private int checkInstallStatus() {
		PackageManager packageManager = weakContextReference.get().getPackageManager();
		List<PackageInfo> packs = packageManager.getInstalledPackages(0);
		for (PackageInfo pack : packs) {
			if (pack.packageName.equals(TRIP_JOURNAL_KEY_PACKAGE_NAME)) {
				// For example, versionCode 47 gives INVALID_VERSION, while 48 or higher gives -1.
				return pack.versionCode < TRIP_JOURNALL_FULL_5_7_VERSION_CODE ? Status.INVALID_VERSION.ordinal() : -1; 
			}
		}
		return Status.NOT_INSTALLED.ordinal();
	}
	
	/**
	 * Helper class.
	 */
	private class StatusHolder {
		private Status status;
	}
}
