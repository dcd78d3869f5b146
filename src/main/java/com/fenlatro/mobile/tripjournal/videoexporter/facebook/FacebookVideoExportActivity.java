package com.fenlatro.mobile.tripjournal.videoexporter.facebook;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.facebook.android.SessionEvents;
import com.fenlatro.mobile.tripjournal.common.IntentFactory;
import com.fenlatro.mobile.tripjournal.common.NavigationDecorator;
import com.fenlatro.mobile.tripjournal.exporter.ExportType;
import com.fenlatro.mobile.tripjournal.facebook.FacebookAuthenticationManager;
import com.fenlatro.mobile.tripjournal.videoexporter.VideoExportActivity;
import com.fenlatro.mobile.tripjournallite.R;

/**
 * Video export screen for Facebook. Exports above 120 seconds or 100 MB are flagged through
 * displayExceededInfo on each resume.
 */
public class FacebookVideoExportActivity extends VideoExportActivity {

    /** Default maximum video size expressed in Megabytes which can be exported to Facebook Service. */
    private static final long MAXIMUM_VIDEO_SIZE_IN_MB = 100;

    /** Default maximum video duration expressed in seconds which can be exported to Facebook Service. */
    private static final long MAXIMUM_VIDEO_DURATION_IN_SECONDS = 120;

    private TextView publicVideoText;

    /** The listener this screen registered; removed again in onDestroy. */
    private SampleAuthListener authListener;

    /**
     * Making the additional adjustments to UI before video export starts.
     */
    @Override
    protected void finishViewUpdate(Bundle savedInstanceState) {
        // find the TextView in UI
        publicVideoText = (TextView) findViewById(R.id.public_textView);
        // publicVideoText is looked up first because displayPrivacyCheckBox hides it; the calls
        // must run in this order.
        init();
        addAuthenticationListener();
        displayPrivacyCheckBox();
    }


    /**
     * Sets whether the public checkBox should be visible. 
     * In case of Facebook Export it is always hidden.
     */
    private void displayPrivacyCheckBox() {
        // getExportType here returns FACEBOOK, so the check passes. INVISIBLE keeps the views'
        // layout space, unlike GONE.
        if (getExportType().toString().equals(ExportType.FACEBOOK.toString())) {
            publicVideoCheckBox.setVisibility(View.INVISIBLE);
            publicVideoText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Attaches an AuthListener to the Facebook Session 
     * in order to reflect the user's status change in the UI.
     */
    private void addAuthenticationListener() {
        // Registered once per screen, from onCreate; onDestroy removes it.
        if (getExportType().toString().equals(ExportType.FACEBOOK.toString())) {
            authListener = new SampleAuthListener();
            SessionEvents.addAuthListener(authListener);
        }
    }

    @Override
    protected void startExport() {
        // Extra keys must match what the EXPORT_ACTIVITY target reads. "public" still carries
        // isPublicVideo although its checkbox is hidden.
        final Intent intent = IntentFactory.getInstance().createIntent(getApplicationContext(), IntentFactory.EXPORT_ACTIVITY);
        intent.putExtra("ExportType", ExportType.FACEBOOK);
        intent.putExtra("TRIP_ID", tripId);
        intent.putExtra("ENTITY_ID", videoId);
        intent.putExtra("public", isPublicVideo);
        intent.putExtra("export_media", "VIDEO");
        startActivity(intent);
    }


    @Override
    protected void setExportButtonText() {
        videoExportButton.setText(getText(R.string.Share_video_Facebook));
    }


    @Override
    protected String getVideoExportScreenTitle() {
        return getString(R.string.Facebook_video_upload_title);
    }


    /**
     * This class can listen for messages regarding login and logout
     * and update labels on UI appropriately.
     */
    public class SampleAuthListener implements SessionEvents.AuthListener {

        /**
         * Rebuilds the login button after a successful login, with the same arguments as onResume.
         */
        public void onAuthSucceed() {
            initLoginButton(getApplicationContext(), ExportType.FACEBOOK, R.drawable.pe_facebook_login_drawable, R.drawable.pe_facebook_logout_drawable, "", "");
        }

        /**
         * A failed login leaves the button in its current state.
         */
        public void onAuthFail(String error) {
            // do nothing
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recreated on every resume, before initLoginButton runs.
        authenticationManager = new FacebookAuthenticationManager();
        // Both button texts are empty, so login and logout are shown only by their two drawables.
        initLoginButton(getApplicationContext(), ExportType.FACEBOOK, R.drawable.pe_facebook_login_drawable, R.drawable.pe_facebook_logout_drawable, "", "");
        // Argument order is duration, then size: 120 seconds and 100 MB.
        displayExceededInfo(MAXIMUM_VIDEO_DURATION_IN_SECONDS, MAXIMUM_VIDEO_SIZE_IN_MB);
    }

    @Override
    protected void onDestroy() {
        SessionEvents.removeAuthListener(authListener);
        super.onDestroy();
    }

    @Override
    protected ExportType getExportType() {
        return ExportType.FACEBOOK;
    }


    @Override
    protected int getLoginButtonDrawable() {
        return R.drawable.pe_facebook_login_drawable;
    }


    @Override
    protected int getLogoutButtonDrawable() {
        return  R.drawable.pe_facebook_logout_drawable;
    }


    @Override
    protected String getLoginButtonText() {
        return "";
    }


    @Override
    protected String getLogoutButtonText() {
        return "";
    }


    @Override
    protected NavigationDecorator getNavigationDecorator() {
        return new NavigationDecorator(getString(R.string.Facebook_video_upload_title), null);
    }


    @Override
    protected int getContentViewId() {
        return R.layout.video_export;
    }


    @Override
    protected int getLayoutId() {
        return R.id.video_export_layout;
    }

    @Override
    protected int[] getBackgrounds() {
        return new int[] { R.drawable.book_background_left, R.drawable.book_background_right };
    }
}
