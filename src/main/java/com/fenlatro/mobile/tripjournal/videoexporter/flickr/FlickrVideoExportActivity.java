/*
 * Configures the Flickr video export screen on top of VideoExportActivity by supplying Flickr's
 * button texts, title, drawables, layout ids, backgrounds and limits. On each resume it installs a
 * new FlickrAuthenticationManager, sets up the login button, and passes the 90-second and 150 MB
 * limits to displayExceededInfo. Starting an export goes through startExport, which builds an
 * intent for the export activity carrying the trip, the video, the public flag and the FLICKR
 * type.
 */
package com.fenlatro.mobile.tripjournal.videoexporter.flickr;

import android.content.Intent;
import android.os.Bundle;

import com.fenlatro.mobile.tripjournal.common.IntentFactory;
import com.fenlatro.mobile.tripjournal.common.NavigationDecorator;
import com.fenlatro.mobile.tripjournal.exporter.ExportType;
import com.fenlatro.mobile.tripjournal.flickr.FlickrAuthenticationManager;
import com.fenlatro.mobile.tripjournal.videoexporter.VideoExportActivity;
import com.fenlatro.mobile.tripjournallite.R;

public class FlickrVideoExportActivity extends VideoExportActivity {

    /** Default maximum video size expressed in Megabytes which can be exported to Flickr Service. */
    private static final long MAXIMUM_VIDEO_SIZE_IN_MB = 150;

    /** Default maximum video duration expressed in seconds which can be exported to Flickr Service. */
    private static final long MAXIMUM_VIDEO_DURATION_IN_SECONDS = 90;

    @Override
    protected void setExportButtonText() {
        videoExportButton.setText(getText(R.string.Share_video_Flickr));
    }

    @Override
    protected String getVideoExportScreenTitle() {
        return getString(R.string.Flickr_video_upload_title);
    }

    @Override
    protected void startExport() {
        // The extras name the service, trip, video entity and chosen visibility, and
        // "export_media" set to "VIDEO" tags the kind of media for the receiving screen.
        final Intent intent = IntentFactory.getInstance().createIntent(getApplicationContext(), IntentFactory.EXPORT_ACTIVITY);
        intent.putExtra("ExportType", ExportType.FLICKR);
        intent.putExtra("TRIP_ID", tripId);
        intent.putExtra("ENTITY_ID", videoId);
        intent.putExtra("public", isPublicVideo);
        intent.putExtra("export_media", "VIDEO");
        startActivity(intent);
    }

    @Override
    protected void finishViewUpdate(Bundle savedInstanceState) {
        // Only init runs here; unlike the Facebook screen, no auth listener is registered and the
        // public checkbox visibility is left untouched, so the user can still choose it.
        init();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // A fresh manager replaces the previous one on every resume and is set before
        // initLoginButton is called.
        authenticationManager = new FlickrAuthenticationManager();
        initLoginButton(getApplicationContext(), ExportType.FLICKR, R.drawable.flickr_login_drawable, R.drawable.flickr_login_drawable, getText(R.string.Settings_popup_login_button_text).toString(), getText(R.string.Settings_popup_logout_button_text).toString());
        displayExceededInfo(MAXIMUM_VIDEO_DURATION_IN_SECONDS, MAXIMUM_VIDEO_SIZE_IN_MB);
    }


    @Override
    protected ExportType getExportType() {
        return ExportType.FLICKR;
    }


    @Override
    protected int getLoginButtonDrawable() {
        return R.drawable.flickr_login_drawable;
    }


    @Override
    protected int getLogoutButtonDrawable() {
        // Login and logout share one drawable here; the two states are told apart only by the
        // login and logout texts.
        return  R.drawable.flickr_login_drawable;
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
        return new NavigationDecorator(getString(R.string.Flickr_video_upload_title), null);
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
