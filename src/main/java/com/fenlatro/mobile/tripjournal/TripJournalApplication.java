package com.fenlatro.mobile.tripjournal;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;
import android.view.Display;
import android.view.WindowManager;

import com.fenlatro.mobile.tripjournal.common.CleanupUtils;
import com.fenlatro.mobile.tripjournal.common.ErrorHandler;
import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.common.PropertiesUtil;
import com.fenlatro.mobile.tripjournal.gps.TrackRouteClient;
import com.fenlatro.mobile.tripjournal.inappbilling.InappBillingManager;
import com.fenlatro.mobile.tripjournal.photo.image.ImageManager;
import com.fenlatro.mobile.tripjournal.services.MediaServiceClient;

import java.io.File;
import java.io.IOException;
import java.util.List;

import net.robotmedia.billing.BillingRequest;
import net.robotmedia.billing.helper.AbstractBillingObserver;
import net.robotmedia.billing.model.Transaction;

/**
 * Creates the storage folders, reads the screen size and starts billing and services once for each
 * process of the application.
 */
public class TripJournalApplication extends Application {
	private static final String TAG = "TripJournalApplication";
	/**
	 * The name of the application
	 */
	public static final String TRIP_JOURNAL_NAME = "TripJournal";
	/**
	 * The folder where the application stores file related info
	 */
	public static final String APPLICATION_FOLDER = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + TRIP_JOURNAL_NAME;

	/**
	 * The folder where the application stores the thumbnails and photos
	 */
	public static final String PHOTO_THUMBS_FOLDER = APPLICATION_FOLDER + "/Photos";

	/**
	 * The width of the phone screen
	 */
	public static int PHONE_SCREEN_WIDTH = 320;

	/**
	 * The height of the phone screen
	 */
	public static int PHONE_SCREEN_HEIGHT = 480;

	private AbstractBillingObserver mBillingObserver;

	/**
	 * The singleton instance.
	 */
	private static InappBillingManager inappBillingManager;

	/**
	 * Returns the manifest versionName, or null when the package info cannot be read; the error is
	 * only logged.
	 */
	public static String getApplicationVersion(Context context) {
		PackageManager pm = context.getPackageManager();

		try {
			PackageInfo tripJournalPackage = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			return tripJournalPackage.versionName;
		} catch (Exception ex) {
			LoggingUtil.e(TAG, "Could not determin the application version", ex);
		}

		return null;
	}

	/**
	 * On start it is responsible for :
	 * <ul>
	 * <li>initializing the services</li>
	 * <li>create the required folders on the sdcard</li>
	 * <li>calculates the phone dimensions</li>
	 * </ul>
	 * 
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		PropertiesUtil.init(getApplicationContext());

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		// Read once at startup; the 320x480 defaults apply only until onCreate runs.
		PHONE_SCREEN_HEIGHT = display.getHeight();
		PHONE_SCREEN_WIDTH = display.getWidth();

		// the application needs to have a mapping to the storage

		try {
			// Any failure creating the folders is only logged, and onCreate goes on with the
			// remaining steps.
			File applicationFolder = new File(APPLICATION_FOLDER);

			if (!applicationFolder.exists()) {
				applicationFolder.mkdirs();
			}

			// creates the folder for the photos
			File photoFolder = new File(PHOTO_THUMBS_FOLDER);
			if (!photoFolder.exists()) {
				photoFolder.mkdirs();
			}
		} catch (Throwable ex) {
			LoggingUtil.e(TAG, "Could not create application folders.", ex);
		}

		// init the error handler
		ErrorHandler.register();

		// init the inapp billing stuff
		initInappBilling();

		// init the application
		initApplication();
	}

	/**
	 * init() runs in every process of the application; initMainProcess() runs only in the process
	 * named after the package.
	 */
	private void initApplication() {
		try {
			LoggingUtil.d(TAG, "Init the services");
			ApplicationInitializer initializer = new ApplicationInitializer(this.getApplicationContext());
			initializer.init();

			// find out if we are running in the main process
			if (getPackageName().equals(getCurrentProcessName())) {
				initializer.initMainProcess();
			}

		} catch (Exception ex) {
			// This also catches the exception from getCurrentProcessName, so initMainProcess is skipped
			// when the process cannot be found.
			LoggingUtil.e(TAG, "ERROR intializing the services!!", ex);
		}
	}

	/**
	 * Finds this process by matching its pid in the running process list and throws
	 * UnsupportedOperationException when no entry matches.
	 */
	private String getCurrentProcessName() {
		ActivityManager mActivityManager = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> pids = mActivityManager.getRunningAppProcesses();
		int pid = android.os.Process.myPid();
		for (ActivityManager.RunningAppProcessInfo rapi : pids) {
			if (rapi.pid == pid) {
				return rapi.processName;
			}
		}
		throw new UnsupportedOperationException("Unable to retrieve the process name.");
	}

	/**
	 * The observer must exist before register() is called. The answer to checkBillingSupported
	 * arrives later in onBillingChecked.
	 */
	private void initInappBilling() {

		inappBillingManager = new InappBillingManager(getApplicationContext());
		initObserver();
		inappBillingManager.register(mBillingObserver);

		checkBillingAllowed();
	}

	private void checkBillingAllowed() {
		inappBillingManager.checkBillingSupported();
	}

	private void initObserver() {
		/**
		 * The observer reacts to events from the Market Billing service, such as responses to purchase requests(reqeustPurchase()), purchase state changes,
		 * and the result of the check for Market Billing support at the time the application starts up (checkBillingSupported()).
		 */
		mBillingObserver = new AbstractBillingObserver(getApplicationContext()) {
			@Override
			public void onBillingChecked(boolean supported) {
				// Billing is marked allowed and old transactions are restored only when the
				// service reports support.
				if (supported) {
					inappBillingManager.setBillingAllowed();
					inappBillingManager.restoreExistingTransactions();
				}
			}

			@Override
			public void onPurchaseStateChanged(String itemId, Transaction.PurchaseState state) {
				LoggingUtil.d(TAG, "onPurchaseStateChanged() in application...");
			}

			@Override
			public void onRequestResponse(String itemId, BillingRequest.ResponseCode response) {
				LoggingUtil.d(TAG, "onRequestResponse() in application; response code: " + response.toString());
			}

			@Override
			public void onTransactionsRestored() {
				// set to stored
				inappBillingManager.setTransactionsRestored();
			}
		};
	}

	/**
	 * Returns null until onCreate has run initInappBilling.
	 */
	public static InappBillingManager getInappBillingManagerInstance() {
		return inappBillingManager;
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		// Android calls onTerminate only in emulated process environments, so real devices never
		// run this cleanup.
		try {
			LoggingUtil.e(TAG, "Force stoping the tracking due to Application.onTerminate");
			LoggingUtil.logApplicationMessage("Force stoping the tracking due to Application.onTerminate");

			MediaServiceClient.stopService(getApplicationContext());
			TrackRouteClient.stopService(getApplicationContext());

			inappBillingManager.unregister(mBillingObserver);
		} catch (Exception ex) {
			// ignoring the errors
		}
	}

	@Override
	public void onLowMemory() {
		LoggingUtil.logApplicationMessage("!!!!!!!!!!!!!!!!!!!!THE APPLICATION IS RUNNING OUT OF MEMORY!!!!!!!!");
		LoggingUtil.e(TAG, "!!!!!!!!!!!!!!!!!!!!THE APPLICATION IS RUNNING OUT OF MEMORY!!!!!!!!");
		// Memory is released first; a failure while stopping tracking is ignored so
		// super.onLowMemory still runs.
		CleanupUtils.releaseMemory();
		getResources().flushLayoutCache();
		try {
			LoggingUtil.e(TAG, "Force stoping the tracking due to Application.onLowMemory");
			LoggingUtil.logApplicationMessage("Force stoping the tracking due to Application.onLowMemory");
			TrackRouteClient.getTrackRouteService().stopTracking();
		} catch (Exception ex) {
			// ignoring the errors
		}
		super.onLowMemory();
	}

	/**
	 * Probes the DCIM folder, creating it if needed. A leftover .probe file is deleted first, so
	 * createNewFile returns false only when writing fails.
	 */
	private static boolean checkFsWritable() {
		// Create a temporary file to see whether a volume is really writeable.
		String directoryName = Environment.getExternalStorageDirectory().toString() + "/DCIM";
		File directory = new File(directoryName);
		if (!directory.isDirectory()) {
			if (!directory.mkdirs()) {
				return false;
			}
		}
		File f = new File(directoryName, ".probe");
		try {
			// Remove stale file if any
			if (f.exists()) {
				f.delete();
			}
			if (!f.createNewFile()) {
				return false;
			}
			f.delete();
			return true;
		} catch (IOException ex) {
			return false;
		}
	}

	public static boolean hasStorage() {
		return hasStorage(true);
	}

	/**
	 * A read-only mount counts as storage only when write access is not required.
	 */
	public static boolean hasStorage(boolean requireWriteAccess) {
		boolean retValue = false;

		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (requireWriteAccess) {
				retValue = checkFsWritable();
			} else {
				retValue = true;
			}
		} else if (!requireWriteAccess && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			retValue = true;
		}

		return retValue;
	}

	/**
	 * Return the available storage size in MB, or -1 if it could not be determined.
	 */
	public static int getAvailableStorage() {
		// Stays -1 when there is no storage or StatFs fails.
		float ret = -1;
		try {
			if (ImageManager.hasStorage()) {
				StatFs stat = new StatFs(TripJournalApplication.APPLICATION_FOLDER);
				// Widening to float before multiplying avoids int overflow: 1,000,000 blocks of
				// 4096 bytes make 4,096,000,000, above Integer.MAX_VALUE.
				ret = (float) stat.getAvailableBlocks() * stat.getBlockSize();
				ret = ret / 1024 / 1024; // convert it to MB
			}
		} catch (Exception e) {
			LoggingUtil.d(TAG, "An exception has occured", e);
		}
		// The cast truncates, for example 1536.7 MB becomes 1536.
		return (int) ret;
	}

}
