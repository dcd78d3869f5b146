/*
 * Supplies the Picasa-specific pieces of the shared video export screen: button and title strings,
 * login drawables and texts, the layout ids and the page backgrounds. The base activity calls
 * these hooks to build the screen. When the user exports, startExport passes the trip, the video
 * and the visibility choice to the export activity as intent extras. onResume installs a Picasa
 * authentication manager before the login button is set up.
 */
package com.fenlatro.mobile.tripjournal.videoexporter.picasa;

import android.content.Intent;
import android.os.Bundle;

import com.fenlatro.mobile.tripjournal.common.IntentFactory;
import com.fenlatro.mobile.tripjournal.common.NavigationDecorator;
import com.fenlatro.mobile.tripjournal.exporter.ExportType;
import com.fenlatro.mobile.tripjournal.picasa.PicasaAuthenticationManager;
import com.fenlatro.mobile.tripjournal.videoexporter.VideoExportActivity;
import com.fenlatro.mobile.tripjournallite.R;

public class PicasaVideoExportActivity extends VideoExportActivity {

    /**
     * videoExportButton is inherited from the base activity; only its label is Picasa-specific.
     */
    protected void setExportButtonText() {
        videoExportButton.setText(getText(R.string.Share_video_Picasa));
    }

    protected String getVideoExportScreenTitle() {
        return getString(R.string.Picasa_video_upload_title);
    }

    /**
     * The extra keys and the "VIDEO" media value must match what the export activity reads.
     * tripId, videoId and isPublicVideo are inherited state filled in by the base screen.
     */
    protected void startExport() {
        Intent intent = IntentFactory.getInstance().createIntent(getApplicationContext(), IntentFactory.EXPORT_ACTIVITY);
        intent.putExtra("ExportType", ExportType.PICASA);
        intent.putExtra("TRIP_ID", tripId);
        intent.putExtra("ENTITY_ID", videoId);
        intent.putExtra("public", isPublicVideo);
        intent.putExtra("export_media", "VIDEO");
        startActivity(intent);
    }

    @Override
    protected void finishViewUpdate(final Bundle savedInstanceState) {
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Assigned after super.onResume and before initLoginButton, so the login button setup that
        // follows already has a Picasa manager in place.
        authenticationManager = new PicasaAuthenticationManager();
        initLoginButton(getApplicationContext(), ExportType.PICASA, R.drawable.picasa_login_drawable, R.drawable.picasa_login_drawable, getText(
                R.string.Settings_popup_login_button_text).toString(), getText(R.string.Settings_popup_logout_button_text).toString());
    }

    @Override
    protected ExportType getExportType() {
        return ExportType.PICASA;
    }

    @Override
    protected int getLoginButtonDrawable() {
        return R.drawable.picasa_login_drawable;
    }

    /**
     * Login and logout use the same drawable, so only the button text tells the two states apart.
     */
    @Override
    protected int getLogoutButtonDrawable() {
        return R.drawable.picasa_login_drawable;
    }

    @Override
    protected String getLoginButtonText() {
        return getString(R.string.Settings_popup_login_button_text);
    }

    @Override
    protected String getLogoutButtonText() {
        return getString(R.string.Settings_popup_logout_button_text);
    }

    @Override
    protected NavigationDecorator getNavigationDecorator() {
        return new NavigationDecorator(getString(R.string.Picasa_video_upload_title), null);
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
        // Two entries: the left page background first, then the right.
        return new int[] { R.drawable.book_background_left, R.drawable.book_background_right };
    }
}
