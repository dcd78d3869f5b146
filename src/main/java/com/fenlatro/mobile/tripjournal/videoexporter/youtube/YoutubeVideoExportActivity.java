/*
 * Supplies the YouTube-specific hooks of the shared video export screen and adds a duration limit.
 * Videos longer than ten minutes, or whose duration cannot be read, get a disabled export button
 * and a visible warning label. onResume installs the YouTube authentication manager, sets up the
 * login button and then runs the duration check, which depends on that manager. Exporting launches
 * the export activity with the trip, the video and the visibility choice as intent extras.
 */
package com.fenlatro.mobile.tripjournal.videoexporter.youtube;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.fenlatro.mobile.tripjournal.common.IntentFactory;
import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.common.NavigationDecorator;
import com.fenlatro.mobile.tripjournal.common.PhotoUtils;
import com.fenlatro.mobile.tripjournal.exporter.ExportType;
import com.fenlatro.mobile.tripjournal.videoexporter.VideoExportActivity;
import com.fenlatro.mobile.tripjournallite.R;

public class YoutubeVideoExportActivity extends VideoExportActivity {

    /**
     * Upload limit in whole seconds, compared against the truncated duration in
     * displayExceededInfo.
     */
    private static final long MAXIMUM_VIDEO_DURATION_IN_SECONDS = 600L;

	@Override
	protected NavigationDecorator getNavigationDecorator() {
		return new NavigationDecorator(getString(R.string.Youtube_upload_title), null);
	}

	@Override
	protected void finishViewUpdate(final Bundle savedInstanceState) {
		init();
	}

	@Override
	protected void startExport() {
		Intent intent = IntentFactory.getInstance().createIntent(getApplicationContext(), IntentFactory.EXPORT_ACTIVITY);
		intent.putExtra("ExportType", ExportType.YOUTUBE);
		intent.putExtra("TRIP_ID", tripId);
		intent.putExtra("ENTITY_ID", videoId);
        intent.putExtra("public", isPublicVideo);
		intent.putExtra("export_media", "VIDEO");
		startActivity(intent);
	}

	@Override
	protected void setExportButtonText() {
		videoExportButton.setText(getString(R.string.Youtube_upload_text));

	}

	@Override
	protected String getVideoExportScreenTitle() {
		return getString(R.string.Youtube_upload_title);
	}
	
    /**
     * The duration comes back in milliseconds, with -1 meaning it could not be read. Integer
     * division truncates: 600999 ms becomes 600 s and passes, while 601000 ms becomes 601 s and
     * disables the button.
     */
    protected void displayExceededInfo() {
        long duration = PhotoUtils.getVideoDuration(this, getApplicationContext().getContentResolver(), video.getFullSizeId());
        LoggingUtil.d("VideoExportActivity", duration + " ms");
        long durationInSeconds = -1;
        if (duration != -1) {
            durationInSeconds = duration / 1000;
        }
        if (duration == -1 || durationInSeconds > MAXIMUM_VIDEO_DURATION_IN_SECONDS) {
            videoExportButton.setEnabled(false);
            videoDurationLabel.setVisibility(View.VISIBLE);
            videoDurationLabel.setText(getText(R.string.Youtube_video_duration_excedeed));
        } else {
            // The button is enabled only when the account is logged in and the video path is
            // known; otherwise its current state is left as it is. The label becomes INVISIBLE
            // rather than GONE, so it keeps its space in the layout.
            if (authenticationManager.isLoggedIn(getApplicationContext()) && getVideoPath() != null) {
                videoExportButton.setEnabled(true);
            }
            videoDurationLabel.setVisibility(View.INVISIBLE);
        }
    }

	@Override
    protected void onResume() {
        super.onResume();
        // Must be assigned before displayExceededInfo, which calls isLoggedIn on it.
        authenticationManager = new YoutubeAuthenticationManager();
        initLoginButton(getApplicationContext(), ExportType.YOUTUBE, R.drawable.youtube_login_drawable, R.drawable.youtube_login_drawable,
                getText(R.string.Settings_popup_login_button_text).toString(), getText(R.string.Settings_popup_logout_button_text).toString());
        displayExceededInfo();
    }

    @Override
    protected ExportType getExportType() {
        return ExportType.YOUTUBE;
    }

    @Override
    protected int getLoginButtonDrawable() {
        return R.drawable.youtube_login_drawable;
    }

    @Override
    protected int getLogoutButtonDrawable() {
        return R.drawable.youtube_login_drawable;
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
