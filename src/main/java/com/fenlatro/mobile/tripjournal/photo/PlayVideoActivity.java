/*
 * Plays one video full screen with a media controller, looking up its path from the id passed in
 * the VIDEO_FULLSIZE_ID extra. If no path is found, it opens the notification screen reporting the
 * video as deleted, and closes when that screen returns RESULT_OK.
 */
package com.fenlatro.mobile.tripjournal.photo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import com.fenlatro.mobile.tripjournal.common.IntentFactory;
import com.fenlatro.mobile.tripjournal.common.PhotoUtils;
import com.fenlatro.mobile.tripjournal.menu.NotificationActivity;
import com.fenlatro.mobile.tripjournallite.R;

public class PlayVideoActivity extends Activity {
	
	private static final int VIDEO_DELETED = 9991;
	
	public static final String VIDEO_FULLSIZE_ID = "VideoId";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
			  WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().setFormat(PixelFormat.TRANSLUCENT);
			setContentView(R.layout.play_video);
			
			VideoView vv = (VideoView)findViewById(R.id.video_view);
			// getExtras must not be null, so callers must always pass extras. A missing key gives
			// Bundle.getLong's default of 0.
			Long fullSizeId = this.getIntent().getExtras().getLong(VIDEO_FULLSIZE_ID); 
			String videoPath = PhotoUtils.getVideoPath(getContentResolver(), fullSizeId);
			if (videoPath != null) {
				vv.setVideoPath(videoPath);
				MediaController mc = new MediaController(this);
				vv.setMediaController(mc);
				vv.requestFocus();
				vv.start();
				mc.show();
			}
			else {
				Intent intent = IntentFactory.getInstance().createIntent(this, IntentFactory.NOTIFICATION_ACTIVITY);
				intent.putExtra("StorageNotificationType", NotificationActivity.Notification.VIDEO_DELETED.name());
				// VIDEO_DELETED is the request code that onActivityResult checks for.
				startActivityForResult(intent,VIDEO_DELETED);
			}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == VIDEO_DELETED) {
			// Any other result keeps this activity open with nothing playing.
			if (resultCode == RESULT_OK) {
				finish();
			}
		}
	}
}
