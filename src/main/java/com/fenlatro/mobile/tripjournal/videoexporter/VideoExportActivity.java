/*
 * Base screen for exporting one stored video to a service that a subclass chooses. init() must run
 * once the layout is set, because it looks up views; it reads the trip and video ids from the
 * intent, loads the video and wires the export, privacy and login buttons. The export button
 * checks the network, then looks for an existing export record for the current account before
 * calling the subclass's startExport(). When the video file path cannot be resolved, both buttons
 * are disabled and a notification screen is opened under VIDEO_NOTIFICATION; an OK result from it
 * closes this screen. authenticationManager is not assigned in this class, so a subclass must set
 * it before any login-related method runs.
 */
package com.fenlatro.mobile.tripjournal.videoexporter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.fenlatro.mobile.tripjournal.common.BaseActivity;
import com.fenlatro.mobile.tripjournal.common.ErrorMessageActivity;
import com.fenlatro.mobile.tripjournal.common.IntentFactory;
import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.common.NetworkUtils;
import com.fenlatro.mobile.tripjournal.common.PhotoUtils;
import com.fenlatro.mobile.tripjournal.exporter.AccountStorage;
import com.fenlatro.mobile.tripjournal.exporter.AuthenticationManager;
import com.fenlatro.mobile.tripjournal.exporter.ExportType;
import com.fenlatro.mobile.tripjournal.menu.NotificationActivity;
import com.fenlatro.mobile.tripjournal.model.MediaExport;
import com.fenlatro.mobile.tripjournal.model.Picture;
import com.fenlatro.mobile.tripjournal.newmap.MapOptionsCheckBox;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournallite.R;

import java.io.File;
import java.text.MessageFormat;

public abstract class VideoExportActivity extends BaseActivity {
    protected static final String TAG = "VideoExportActivity";

    /**
     * Request code for the notification screen opened when the video file is missing;
     * onActivityResult matches on it.
     */
    protected static final int VIDEO_NOTIFICATION = 9900;
    /**
     * Divisor for byte-to-megabyte conversion (1,048,576), so 5,242,880 bytes becomes 5.
     */
    private static final int BYTES_IN_MEGABYTES = 1024 * 1024;
    /**
     * Both ids fall back to -100 when the intent carries no such extra.
     */
    protected int tripId;
    protected int videoId;
    protected Picture video;
    /**
     * Mirrors the public checkbox; it is refreshed by the checkbox listener and again in onResume.
     */
    protected boolean isPublicVideo = false;

    protected MapOptionsCheckBox publicVideoCheckBox;
    protected Button videoLoginButton;
    protected Button videoExportButton;
    protected TextView videoDurationLabel;
    protected TextView loggedInUser;
    protected TextView videoSize;
    protected AuthenticationManager authenticationManager;

    protected void init() {
        tripId = this.getIntent().getIntExtra("TRIP_ID", -100);
        videoId = this.getIntent().getIntExtra("ENTITY_ID", -100);
        video = PersistenceClient.getDaoFactory().getMediaDao().getMediaItem(videoId, false);
        videoDurationLabel = (TextView) findViewById(R.id.video_duration_label);
        videoLoginButton = (Button) findViewById(R.id.video_login_button);
        videoExportButton = (Button) findViewById(R.id.video_export_button);
        publicVideoCheckBox = (MapOptionsCheckBox) findViewById(R.id.public_video_checkbox);
        // The box is checked before its listener is attached at the end of init, so isPublicVideo
        // stays false until onResume calls setVideoPrivacy.
        publicVideoCheckBox.setChecked(true); //by default videos are public
        loggedInUser = (TextView) findViewById(R.id.logged_in_video_user);
        videoSize = (TextView) findViewById(R.id.video_size);

        videoExportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetworkUtils.isNetworkAvailable(VideoExportActivity.this, true)) {
                    // A stored export record for this trip, video, service and account means the
                    // video was already sent, so an error screen is shown instead of uploading
                    // again.
                    if (isVideoUploaded(getExportType())) {
                        Intent intent = IntentFactory.getInstance().createIntent(VideoExportActivity.this, IntentFactory.ERROR_MESSAGE_ACTIVITY);
                        intent.putExtra(ErrorMessageActivity.MESSAGE_KEY, R.string.Already_exported_video);
                        startActivity(intent);
                    } else {
                        startExport();
                    }
                }
            }
        });

        final CompoundButton.OnCheckedChangeListener cbListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setVideoPrivacy();
            }
        };

        publicVideoCheckBox.setOnCheckedChangeListener(cbListener);
        // Runs after the export and privacy listeners are attached; if the file is gone, it
        // disables both buttons before the login listener is even set.
        setVideoSize();

        videoLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoginActivity(getLoginButtonDrawable(), getLogoutButtonDrawable(), getLoginButtonText(), getLogoutButtonText());
            }
        });
    }

    protected abstract void setExportButtonText();
    protected abstract void startExport();
    protected abstract ExportType getExportType();
    protected abstract String getVideoExportScreenTitle();
    protected abstract int getLoginButtonDrawable();
    protected abstract int getLogoutButtonDrawable();
    protected abstract String getLoginButtonText();
    protected abstract String getLogoutButtonText();

    /**
     * The path is resolved through the content resolver on every call, so it can become null if
     * the media was removed while the screen is open.
     */
    protected String getVideoPath() {
        long fullSizeId = video.getFullSizeId();
        String videoPath = PhotoUtils.getVideoPath(getContentResolver(), fullSizeId);

        return videoPath;
    }



    /**
     * Shows the file size in kilobytes by integer division, so 2,560,000 bytes displays 2500. When
     * no path resolves, a background thread waits 500 ms and then opens the deleted-video
     * notification for a result.
     */
    private void setVideoSize() {
        if (getVideoPath() == null) {
            videoLoginButton.setEnabled(false);
            videoExportButton.setEnabled(false);
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(500);
                        Intent intent = IntentFactory.getInstance()
                                .createIntent(VideoExportActivity.this, IntentFactory.NOTIFICATION_ACTIVITY);
                        intent.putExtra("StorageNotificationType", NotificationActivity.Notification.VIDEO_DELETED.name());
                        startActivityForResult(intent, VIDEO_NOTIFICATION);
                    } catch (Exception e) {
                        LoggingUtil.e(TAG, "An exception has occured", e);
                    }
                }
            });
            t.start();
        } else {
            File file = new File(getVideoPath());
            videoSize.setText(getString(R.string.Video_size, String.valueOf(file.length() / 1024)));
        }
    }

    /**
     * The lookup key combines trip, video, export type, the stored account's user name, the
     * video's waypoint and the kind "VIDEO"; any non-null record counts as uploaded.
     */
    protected boolean isVideoUploaded(ExportType exportType) {
        MediaExport videoExport = PersistenceClient.getDaoFactory().
                getMediaExportDao().getMediaExport(tripId, videoId, exportType, new AccountStorage(this).getAccount(exportType).getUserName(), video.getWaypointId(), "VIDEO");
        return videoExport != null;
    }

    private void setVideoPrivacy() {
        if (publicVideoCheckBox.isChecked()) {
            isPublicVideo = true;
        } else {
            isPublicVideo = false;
        }
    }

    /**
     * The login look is applied first and replaced only when the user is signed in. The export
     * button is turned on only when signed in and the file path still resolves; otherwise it is
     * turned off and the size label hidden. The context parameter is used only for the account
     * name lookup.
     */
    protected void initLoginButton(Context context, ExportType exportType, int loginDrawable, int logoutDrawable, String loginButtonText, String logoutButtonText) {
        videoLoginButton.setBackgroundResource(loginDrawable);

        if (authenticationManager.isLoggedIn(this)) {
            videoLoginButton.setBackgroundResource(logoutDrawable);
            videoLoginButton.setText(logoutButtonText);

            if (getVideoPath() != null) {
                videoExportButton.setEnabled(true);
            }

            videoSize.setVisibility(View.VISIBLE);
            loggedInUser.setText(getString(R.string.Logged_in_user, new AccountStorage(context).getAccount(exportType).getUserName()));
        } else {
            videoSize.setVisibility(View.INVISIBLE);
            videoLoginButton.setBackgroundResource(loginDrawable);
            videoLoginButton.setText(loginButtonText);
            videoExportButton.setEnabled(false);
            loggedInUser.setText("");
        }
    }

    /**
     * Re-applies the subclass's button text and resynchronises the privacy flag with the checkbox
     * each time the screen returns.
     */
    @Override
    protected void onResume() {
        super.onResume();
        setExportButtonText();
        setVideoPrivacy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result from the missing-video notification closes the screen; any other
        // request or result leaves it open.
        if (requestCode == VIDEO_NOTIFICATION) {
            if (resultCode == RESULT_OK) {
                this.finish();
            }
        }
    }

    /**
     * Whole megabytes, truncated, so a 1.9 MB file gives 1. A missing file returns 0 and triggers
     * the same disable-and-notify path as setVideoSize.
     */
    protected long getVideoSizeInMB() {
        if (getVideoPath() == null) {
            this.videoLoginButton.setEnabled(false);
            this.videoExportButton.setEnabled(false);

            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(500);
                        Intent intent = IntentFactory.getInstance()
                                .createIntent(VideoExportActivity.this, IntentFactory.NOTIFICATION_ACTIVITY);
                        intent.putExtra("StorageNotificationType", NotificationActivity.Notification.VIDEO_DELETED.name());
                        startActivityForResult(intent, VIDEO_NOTIFICATION);
                    } catch (Exception e) {
                        LoggingUtil.e(TAG, "An exception has occured", e);
                    }
                }
            });
            t.start();
            return 0;
        } else {
            File file = new File(getVideoPath());
            return file.length() / BYTES_IN_MEGABYTES;
        }
    }

    /**
     * duration is a limit in seconds and size a limit in megabytes. A reported duration of -1
     * counts as exceeding the limits. For example, with limits of 900 s and 2048 MB, a 1,000,000
     * ms video gives 1000 s, which is over 900, so export is disabled and the duration message is
     * shown.
     */
    protected void displayExceededInfo(long duration, long size) {
        long videoDuration = PhotoUtils.getVideoDuration(this, getContentResolver(), video.getFullSizeId());
        long videoSize = getVideoSizeInMB();

        LoggingUtil.d(TAG, "Video duration: " + videoDuration + " ms");
        LoggingUtil.d(TAG, "Video size: " + videoSize + " MB");

        long videoDurationInSeconds = -1;

        // The -1 sentinel is kept as-is so the check below can still recognise it after conversion
        // to seconds.
        if (videoDuration != -1) {
            videoDurationInSeconds = videoDuration / 1000;
        }

        if (videoDuration == -1 || videoDurationInSeconds > duration || videoSize > size) {
            videoExportButton.setEnabled(false);
            videoDurationLabel.setVisibility(View.VISIBLE);
            videoDurationLabel.setText(MessageFormat.format(getText(R.string.Video_duration_excedeed).toString(), duration));

            if (videoDurationInSeconds > duration) {
                videoDurationLabel.setText(MessageFormat.format(getText(R.string.Video_duration_excedeed).toString(), duration));
            }


            // Set last, so when both limits are exceeded the size message replaces the duration
            // message.
            if (videoSize > size) {
                videoDurationLabel.setText(MessageFormat.format(getText(R.string.Video_size_excedeed).toString(), size));
            }
        } else {
            // Within the limits, export is re-enabled only if the user is signed in and the file
            // still exists, matching the rule in initLoginButton.
            if (authenticationManager.isLoggedIn(this)) {
                if (getVideoPath() != null) {
                    videoExportButton.setEnabled(true);
                }
            }
            videoDurationLabel.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Toggles the session. A signed-in user is logged out and the screen is reset to its
     * signed-out look; otherwise a login is attempted and the sign-in state is checked afterwards.
     * Nothing happens at all when no network is available.
     */
    protected void startLoginActivity(int loginDrawableResource, int logoutDrawableResource, String loginButtonText, String logoutButtonText) {
        if (NetworkUtils.isNetworkAvailable(this, true)) {
            if (authenticationManager.isLoggedIn(this)) {
                authenticationManager.logout(this);
                videoLoginButton.setText(getText(R.string.Settings_popup_login_button_text));
                videoLoginButton.setBackgroundResource(loginDrawableResource);
                videoLoginButton.setText(loginButtonText);
                videoExportButton.setEnabled(false);
                loggedInUser.setText("");
                videoSize.setVisibility(View.INVISIBLE);
            } else {
                try {
                    authenticationManager.login(this, true);

                    // Login can return without signing in, so the state is checked again before
                    // enabling export and showing the account name.
                    if (authenticationManager.isLoggedIn(this)) {
                        if (getVideoPath() != null) {
                            videoExportButton.setEnabled(true);
                        }
                        loggedInUser.setText(getString(R.string.Logged_in_user, new AccountStorage(this).getAccount(getExportType()).getUserName()));
                    }

                } catch (Exception e) {
                    // On any login failure, the button is put back to its login text and drawable.
                    videoLoginButton.setText(loginButtonText);
                    videoLoginButton.setBackgroundResource(loginDrawableResource);
                }
            }
        }
    }

}
