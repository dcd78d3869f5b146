/*
 * Asks the user at trip end whether to also export the trip to Facebook, with a checkbox that
 * remembers the choice. Yes ends the trip; with the box checked and a network available, it ends
 * the trip on a worker thread and opens the export settings screen for Facebook, otherwise it goes
 * to the main screen. No just closes this screen. The checkbox value lives in a private
 * preferences file through the nested manager: it is read when the screen opens and written on
 * every change.
 */
package com.fenlatro.mobile.tripjournal.trip;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;

import com.fenlatro.mobile.tripjournal.common.BaseActivity;
import com.fenlatro.mobile.tripjournal.common.IntentFactory;
import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.common.NavigationDecorator;
import com.fenlatro.mobile.tripjournal.common.NetworkUtils;
import com.fenlatro.mobile.tripjournal.exporter.ExportType;
import com.fenlatro.mobile.tripjournal.newmap.MapOptionsCheckBox;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournallite.R;

public class EndTripExportFacebookActivity extends BaseActivity{

    private static final String TAG = "EndTripFacebookExportActivity";

    private int tripId;
    private Button yesButton, noButton;
    private MapOptionsCheckBox automaticFacebookExportCheckBox;

    @Override
    protected NavigationDecorator getNavigationDecorator() {
        return null;
    }

    @Override
    protected void finishViewUpdate(Bundle savedInstanceState) {
        // -100 when the launching intent has no TRIP_ID; the value is only forwarded to the export
        // screen.
        tripId = getIntent().getIntExtra("TRIP_ID", -100);

        yesButton = (Button)findViewById(R.id.automatic_fb_export_ok);
        noButton = (Button)findViewById(R.id.automatic_fb_export_no);
        automaticFacebookExportCheckBox = (MapOptionsCheckBox)findViewById(R.id.automatic_facebook_export_checkbox);

        FacebookAutomaticExportManager manager = new FacebookAutomaticExportManager(this);
        // Set before the change listener is attached below, so restoring the saved value does not
        // write it back.
        automaticFacebookExportCheckBox.setChecked(manager.shouldExportToFacebook());

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (automaticFacebookExportCheckBox.isChecked()) {
                    endTripWithFacebookExport();
                } else {
                    // Unchecked, the trip ends on the UI thread with no progress dialog.
                    endTripNormally();
                }
            }
        });

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        CompoundButton.OnCheckedChangeListener cbListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                FacebookAutomaticExportManager manager = new FacebookAutomaticExportManager(EndTripExportFacebookActivity.this);
                // Saves on each toggle, so the choice is kept even if the user then taps No.
                manager.updatePreference(automaticFacebookExportCheckBox.isChecked());
            }
        };

        automaticFacebookExportCheckBox.setOnCheckedChangeListener(cbListener);
    }

    @Override
    protected int getContentViewId() {
        return R.layout.end_trip_export_facebook;
    }

    @Override
    protected int getLayoutId() {
        return R.id.end_trip_export_facebook_layout;
    }

    @Override
    protected int[] getBackgrounds() {
        return null;
    }

    /**
     * Ends the trip the trip DAO reports as current, not one looked up by tripId.
     */
    private void endTripNormally() {
        TripManager tm = TripManager.getInstance();
        tm.endTrip(PersistenceClient.getDaoFactory().getTripDao().getCurrentTrip());
        goToMainMenu();
    }

    private void endTripWithFacebookExport() {
        // Without a network this method does nothing further, and the screen stays open.
        if(NetworkUtils.isNetworkAvailable(this, true)) {

            final ProgressDialog pd = ProgressDialog.show(this, getString(R.string.TripAdmin_title),
                    getString(R.string.Ending_trip), true);

            // Created on the UI thread during the click, so the dismiss posted to it runs on the
            // UI thread.
            final Handler h = new Handler();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    LoggingUtil.d(TAG, "Ending trip...");
                    TripManager tm = TripManager.getInstance();

                    tm.endTrip(PersistenceClient.getDaoFactory().getTripDao().getCurrentTrip());

                    h.post(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                // Only dismiss runs inside this try; the endTrip call above it is
                                // outside.
                                pd.dismiss();
                            } catch (Throwable t) {
                                LoggingUtil.e(TAG, "The trip could not be ended.", t);
                            }
                        }
                    });
                }
            }).start();

            // Runs right after the thread starts, without waiting for the trip to end, so the
            // export screen opens while the dialog may still show.
            startFacebookExport();
        }
    }

    private void startFacebookExport() {
        Intent intent = (IntentFactory.getInstance()).createIntent(this, IntentFactory.SETTINGS_EXPORT_ACTIVITY);
        intent.putExtra("TRIP_ID", tripId);
        intent.putExtra("ExportType", ExportType.FACEBOOK);
        intent.putExtra("ActivityIndex", activityIndex);
        // ExportPopupActivity reads a CALLED_FROM_END_TRIP extra to send its OK button to the main
        // screen instead of finishing.
        intent.putExtra("CALLED_FROM_END_TRIP", true);
        startActivity(intent);
    }

    private void goToMainMenu(){
        Intent createIntent = IntentFactory.getInstance(). createIntent(this,
                IntentFactory.MAIN_SCREEN);
        // If the main screen is already in the task, CLEAR_TOP closes the activities above it,
        // this one included.
        createIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(createIntent);
    }

    /**
     * Holds no state of its own: each call opens the preferences file again, so separate instances
     * see each other's writes.
     */
    private static class FacebookAutomaticExportManager{

        private static final String AUTOMATIC_FACEBOOK_EXPORT_PREFERENCES_NAME = "AUTOMATIC_FACEBOOK_EXPORT_PREFERENCES";
        private static final String AUTOMATIC_FACEBOOK_EXPORT = "AUTOMATIC_FACEBOOK_EXPORT";

        private Context context;

        public FacebookAutomaticExportManager(Context context) {
            this.context = context;
        }

        public boolean shouldExportToFacebook() {
            SharedPreferences preferences = context.getSharedPreferences(AUTOMATIC_FACEBOOK_EXPORT_PREFERENCES_NAME, Context.MODE_PRIVATE);
            // Defaults to true, so the box starts checked until the user unchecks it.
            return preferences.getBoolean(AUTOMATIC_FACEBOOK_EXPORT, true);
        }

        public void updatePreference(boolean automaticFacebookExport) {
            SharedPreferences preferences = context.getSharedPreferences(AUTOMATIC_FACEBOOK_EXPORT_PREFERENCES_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(AUTOMATIC_FACEBOOK_EXPORT, automaticFacebookExport);
            // commit writes synchronously on the calling thread, the UI thread here; its boolean
            // result is ignored.
            editor.commit();
        }

    }
}
