package com.fenlatro.mobile.tripjournal.license;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;

import com.fenlatro.mobile.tripjournal.common.IntentFactory;
import com.fenlatro.mobile.tripjournal.inappbilling.InappBillingManager;
import com.fenlatro.mobile.tripjournal.menu.MarketUtil;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.trip.TripManager;
import com.fenlatro.mobile.tripjournallite.R;

/**
 * This dispatcher class is responsible with allowing or not the creation of a new trip by the user.
 * It encapsulates all the processes that take place before the creation of the new trip - including the licensing of 
 * the application, the dispatch and the backup and import of any existing trips in 
 * TripJournal Full 5.7 (or higher).
 */
public class NewTripCreationDispatcher {
	
	/**
	 * These names must match the full application's backup broadcast, permission, service action
	 * and command.
	 */
	private static final String TRIP_JOURNAL_BACKUP_STATUS_EXTRA = "com.fenlatro.mobile.tripjournalfull.BACKUP_STATUS";
	private static final String BACKUP_RESPONSE_BROADCAST_INTENT = "com.fenlatro.mobile.tripjournalfull.license.BACKUP_RESPONSE";
	private static final String TRIP_JOURNAL_COMMAND_EXTRA = "com.fenlatro.mobile.tripjournalfull.COMMAND";
	private static final String TRIP_JOURNAL_PERFORM_BACKUP_PERMISSION = "com.fenlatro.mobile.tripjournalfull.PERFORM_BACKUP";
	private static final String TRIP_JOURNAL_LICENSE_SERVICE = "com.fenlatro.mobile.tripjournalfull.licensing.LICENSE_SERVICE";
	private static final String BACKUP_TRIPS_COMMAND = "BackupTrips";
	
	private static final NewTripCreationDispatcher INSTANCE = new NewTripCreationDispatcher();
	
	/**
	 * The last context passed to dispatchTripCreation. All dialogs and intents below use it, and
	 * the singleton keeps it referenced.
	 */
	private Context context;
	private FeatureService featureService;
	
	private NewTripCreationDispatcher() {
		featureService = FeatureService.getInstance();
	}
	
	/**
	 * Dispatches a new trip creation request.
	 * 
	 * @param context to be used for performing the necessary operations if a new trip can be 
	 * created (Trip creation process through {@link IntentFactory} or 
	 * any other operations requiring a valid {@link Context}
	 */
	public void dispatchTripCreation(Context context) {
		// Stored before branching, because promptInAppBillingFeature reads the field rather than a
		// parameter.
		this.context = context;
		if (featureService.isTripAllowed()) {
			createNewTrip(context);
		} else {
			promptInAppBillingFeature(); 
		}
	}
	
	/**
	 * Returns the singleton instance of this dispatcher.
	 * 
	 * @return the {@link NewTripCreationDispatcher} instance.
	 */
	public static NewTripCreationDispatcher getInstance() {
		return INSTANCE;
	}
	
	/**
	 * Creates a new trip with just checking first for an open trip or not.
	 * 
	 * @param context to be used for verifying for an open trip.
	 */
	private void createNewTrip(Context context) {
		// With a trip still open, the user must confirm ending it before a new one starts.
		if (PersistenceClient.getDaoFactory().getTripDao().getCurrentTrip() != null) {
			new AlertDialog.Builder(context)
			.setTitle(context.getString(R.string.Warning_title))
			.setMessage(context.getString(R.string.NewTrip_open_trip_dialog_message))
			.setNegativeButton(context.getString(R.string.Warning_no_button_label),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							/* Do nothing. */
						}
					})
					.setPositiveButton(context.getString(R.string.Warning_yes_button_label),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									TripManager tm = TripManager.getInstance();
									// The current trip is fetched again at click time, not
									// captured when the dialog is built.
									tm.endTrip(PersistenceClient.getDaoFactory().getTripDao().getCurrentTrip());
									startNewTrip();
								}
							}).show();
		} else {
			startNewTrip();			
		}
	}
	
	/**
	 * Handles the case that a valid TripJournal Full application is installed on the current device.
	 * It should include the backup and import of any existing trips in the latest TripJournal Full application.
	 */
	private void handleApplicationLicensed(final InappBillingManager accountant) {
		
    // Integer.MAX_VALUE is the unlimited-trips marker checked by PurchaseItemsActivity. It is
    // granted before the dialog, so it holds even if the import is declined.
    accountant.adjustNumberOfTrip(Integer.MAX_VALUE);

		// The negative button carries the "yes" label and starts the import; the positive button
		// carries "no" and only dismisses.
		new AlertDialog.Builder(context).setTitle(
				context.getString(R.string.license_import_existent_trips_title))
				.setMessage(context.getString(R.string.license_import_existent_trips_message))
				.setNegativeButton(context.getString(R.string.Warning_yes_button_label),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
								performTripImport();
							}
						})
						.setPositiveButton(context.getString(R.string.Warning_no_button_label),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}).show();
	}

	/**
	 * Performs the backup and import of all the existing trips from an existing TripJournal Full installation.
	 */
	private void performTripImport() {
	    final ProgressDialog progressDialog = ProgressDialog.show(context,
	    		context.getString(R.string.license_import_existent_trips_title),
	    		context.getString(R.string.license_import_existent_trips_inprogress));
	    // Any broadcast with the backup response action dismisses the dialog; the status extra is
	    // not read.
	    BroadcastReceiver receiver = new BroadcastReceiver() {
	      @Override
	      public void onReceive(Context context, Intent intent) {
	        progressDialog.dismiss();
	        context.unregisterReceiver(this);
	      }
	    };
	    // Only senders holding the backup permission can deliver the response.
	    context.registerReceiver(receiver, new IntentFilter(BACKUP_RESPONSE_BROADCAST_INTENT),
	            TRIP_JOURNAL_PERFORM_BACKUP_PERMISSION, null);
	    Intent intent = new Intent(TRIP_JOURNAL_LICENSE_SERVICE);
	    intent.putExtra(TRIP_JOURNAL_COMMAND_EXTRA, BACKUP_TRIPS_COMMAND);
	    // Starting the trip journal full service.
	    context.startService(intent);
  }
	
	/**
	 * Handles the case that an invalid version of TripJournal Full is installed on the current device. It should 
	 * present the user with the option of updating to the correct version of TripJournal Full or purchase
	 * In-App Billing services from the Lite application. 
	 */
	private void handleInvalidVersion() {
		new AlertDialog.Builder(context)
		.setTitle(
		context.getString(R.string.license_invalid_version_title))
		.setMessage(
				context.getString(R.string.license_invalid_version_message))
				.setNegativeButton(
						context.getString(
								R.string.license_update_trip_journal_full),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
										MarketUtil.goToMarket(context);
										dialog.dismiss();
									}
								}).setPositiveButton(
										context.getString(
												R.string.license_use_inapp_purchase),
												new DialogInterface.OnClickListener() {

													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														promptInAppBillingFeature();
														dialog.dismiss();
													}
												}).show();
	}
	
	/**
	 * Prompts the In-App Purchase activity in order to allow a new trip creation.
	 */
	private void promptInAppBillingFeature() {
	    Intent intent = IntentFactory.getInstance().createIntent(context, IntentFactory.PURCHASE_ITEMS_ACTIVITY);
		// Android requires FLAG_ACTIVITY_NEW_TASK when startActivity is called from a context that
		// is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Starts the new trip map view.
	 */
	private void startNewTrip() {
	    Intent intent = IntentFactory.getInstance().createIntent(context, IntentFactory.NEW_TRIP_MAP_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
