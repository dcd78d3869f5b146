/*
 * Shows a cursor of pictures and videos full screen, one page per row, and offers video sharing
 * from the options menu. Subclasses supply the cursor through getPhotos and free their resources
 * in releaseResources. GalleryCursorAdapter borrows one of four pre-inflated pages from ViewPool,
 * requeries the cursor, maps the row to a Picture and fills in the image, title, play button and
 * comment icons. Tapping a comment icon slides a shared comment panel in or out. The menu methods
 * read the selected Picture through the gallery field's adapter and start an upload through
 * PhotoAdmin.
 */
package com.fenlatro.mobile.tripjournal.photo;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlatro.mobile.tripjournal.common.BaseActivity;
import com.fenlatro.mobile.tripjournal.common.CleanupUtils;
import com.fenlatro.mobile.tripjournal.common.IntentFactory;
import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.common.NavigationDecorator;
import com.fenlatro.mobile.tripjournal.common.NetworkUtils;
import com.fenlatro.mobile.tripjournal.common.OrientationDecorator;
import com.fenlatro.mobile.tripjournal.common.PhotoUtils;
import com.fenlatro.mobile.tripjournal.model.Picture;
import com.fenlatro.mobile.tripjournal.persistence.sql.ObjectMapper;
import com.fenlatro.mobile.tripjournallite.R;

import java.io.File;

public abstract class PhotoDetailsGalleryActivity extends BaseActivity {

	/**
	 * Each id serves both as a menu item id in onPrepareOptionsMenu and as a case label in
	 * onOptionsItemSelected, so the four values must stay distinct.
	 */
	private static final int UPLOAD_TO_YOUTUBE = 1100;
	private static final int UPLOAD_TO_FACEBOOK = 1200;
	private static final int UPLOAD_TO_FLICKR = 1300;
	private static final int UPLOAD_TO_PICASA = 1400;

	private static final String TAG = "PhotoDetailsGalleryActivity";
	Gallery gallery;
	private EditText photoComment;
	private Button hideComment;
	private RelativeLayout commentLayout;
	private ImageView commentBackground;

	/**
	 * The four-float TranslateAnimation constructor takes absolute pixels, so the comment panel
	 * moves between 320 px above its resting place and that place.
	 */
	private static final int FROM_Y_DELTA = -320;
	private static final int COMMENT_ANIMATION_DURATION = 700;
	private Animation commentAnimation;

	@Override
	public NavigationDecorator getNavigationDecorator() {
		return null;
	}

	@Override
	public OrientationDecorator getOrientationDecorator() {
		return null;
	}

	protected boolean displayFullScreen() {
		return true;
	}

	/**
	 * Called on every pause, so it should return the same cursor each time; its rows must be
	 * readable by ObjectMapper.mapPicture.
	 */
	public abstract Cursor getPhotos();

	protected int[] getBackgrounds() {
		return new int[] {};
	}

	protected int getContentViewId() {
		return R.layout.photo_details_gallery;
	}

	protected int getLayoutId() {
		return R.id.photo_details_gallery_layout;
	}

	protected void finishViewUpdate(Bundle savedInstanceState) {
		CleanupUtils.releaseMemory();
	}

	/**
	 * releaseResources runs from both onStop and onDestroy, so an implementation must tolerate
	 * being called twice in a row.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		releaseResources();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		releaseResources();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// A deactivated cursor is brought back by the requery that getView and getItem do on each
		// call.
		if (getPhotos() != null) {
			getPhotos().deactivate();
		}
	}

	public abstract void releaseResources();

	/**
	 * Holds the child views of one inflated full-screen page; pos is the adapter position the page
	 * now shows, or -1 before first use.
	 */
	static class ViewWrapper {
		public View view;
		public ImageView videoFrame;
		public ImageView photo;
		public TextView photoName;
		public TextView videoName;
		public ImageButton playMovie;
		public ImageButton photoCommentIcon1;
		public ImageButton photoCommentIcon2;
		int pos;
	}

	/**
	 * The lookup and the transparent background are applied once, on first access; later calls
	 * return the cached view.
	 */
	private EditText getPhotoComment() {
		if (photoComment == null) {
			photoComment = (EditText) findViewById(R.id.photo_comment_text);
			photoComment.setBackgroundColor(Color.TRANSPARENT);
		}
		return photoComment;
	}

	private Button getHideComment() {
		if (hideComment == null) {
			hideComment = (Button) findViewById(R.id.hide_comment_button);
			hideComment.setBackgroundColor(Color.TRANSPARENT);
		}
		return hideComment;
	}

	private RelativeLayout getCommentLayout() {
		if (commentLayout == null) {
			commentLayout = (RelativeLayout) findViewById(R.id.comment_layout);
		}
		return commentLayout;
	}

	private ImageView getCommentBackground() {
		if (commentBackground == null) {
			commentBackground = (ImageView) findViewById(R.id.comment_background);
		}
		return commentBackground;
	}

	@Override
	protected void onResume() {
		super.onResume();

		CleanupUtils.releaseMemory();
	}

	/**
	 * A fixed set of four pages, inflated up front, that the adapter hands out instead of
	 * inflating a page per position.
	 */
	static class ViewPool {
		int size = 4;
		ViewWrapper[] views = new ViewWrapper[size];

		ViewPool(Context ctx) {
			LayoutInflater inflater = LayoutInflater.from(ctx);
			for (int i = 0; i < size; i++) {
				views[i] = new ViewWrapper();
				views[i].pos = -1;// mark view uninitialized
				views[i].view = inflater.inflate(R.layout.photo_details_full_screen, null);
			}
		}

		/**
		 * Scans in array order and returns the first page not on screen, claiming it for pos and
		 * recycling its image. A shown page already at pos is returned only if no hidden page
		 * comes before it. Example: wrappers 0 and 1 on screen at positions 3 and 4, a request for
		 * 5 claims wrapper 2. Returns null when all four are shown at other positions.
		 */
		ViewWrapper getViewWrapper(int pos) {
			for (ViewWrapper w : views) {
				if (!w.view.isShown()) {
					w.pos = pos;

					CleanupUtils.recycleImageView(w.photo, true);
					return w;
				} else if (w.pos == pos) {
					return w;
				}
			}
			return null;
		}
	}

	class GalleryCursorAdapter extends BaseAdapter {
		private Cursor c;
		private ViewPool viewPool;

		public GalleryCursorAdapter(final Cursor c, ViewPool viewPool) {

			this.c = c;
			this.viewPool = viewPool;

		}

		@SuppressWarnings("unused")
		private int getScreenOrientation() {
			Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

			int screenOrientation = display.getOrientation();
			LoggingUtil.d("PhotoDetailsGalleryActivity", "Screen Orientation: " + screenOrientation);

			return screenOrientation;
		}

		/**
		 * The returned view is always the pooled page, never convertView. convertView only decides
		 * whether the pooled page's child references must be looked up again.
		 */
		public View getView(final int position, View convertView, final ViewGroup parent) {

			ViewWrapper vw = viewPool.getViewWrapper(position);

			if (convertView == null) {
				findAdapterViews(vw);
				vw.playMovie = (ImageButton) vw.view.findViewById(R.id.full_screen_play_btn);
				vw.view.setTag(vw);
			} else {// try to reuse the layout
				ViewWrapper vwPrev = (ViewWrapper) convertView.getTag();
				// vw.pos was just set to position by getViewWrapper, so this compares the new
				// position with the one convertView last showed.
				if (vw.pos != vwPrev.pos) {
					findAdapterViews(vw);
					vw.playMovie = (ImageButton) vw.view.findViewById(R.id.full_screen_play_btn);
				}
			}

			// The requery picks up changed data and reactivates the cursor after onPause
			// deactivated it.
			c.requery();
			if (c.moveToPosition(position)) {
				final Picture pict = ObjectMapper.mapPicture(c, true);
				BitmapFactory.Options options = new BitmapFactory.Options();
				// A sample size of 1 decodes at full resolution.
				options.inSampleSize = 1;

				Bitmap bitmap = null;
				// The previous bitmap is recycled before decoding so that two full-size images are
				// not held at once.
				CleanupUtils.recycleImageView(vw.photo, true);

				try {
					if (pict.getData() != null) {
						bitmap = BitmapFactory.decodeByteArray(pict.getData(), 0, pict.getData().length, options);
					}
				} catch (OutOfMemoryError e) {
					LoggingUtil.e(TAG, "OOM occured");
					CleanupUtils.releaseMemory();
				}

				if (pict.isVideo()) vw.videoFrame.setVisibility(View.VISIBLE);
				else vw.videoFrame.setVisibility(View.GONE);
				if (bitmap != null) {
					vw.photo.setImageBitmap(bitmap);
					vw.photo.setBackgroundColor(0xFFE2D7B4);
				} else {
					LoggingUtil.w(TAG, "Could not retrieve the picture data for: " + pict.getId());

					vw.photo.setImageBitmap(null);
				}
				// here we are overriding the photo name to display the video
				// only if the current file is a video

				vw.photoName.setVisibility(pict.isVideo() ? View.INVISIBLE : View.VISIBLE);
				// Exactly one title is visible: videoName for videos, photoName for photos.
				vw.videoName.setVisibility(!pict.isVideo() ? View.INVISIBLE : View.VISIBLE);
				if (pict.isVideo()) {
					vw.videoName.setText(pict.getName());

					boolean videoFileExists = false;
					// Any failure resolving the video path leaves videoFileExists false, which
					// shows a disabled button with the invalid-video image.
					try {
						File f = new File(PhotoUtils.getVideoPath(getContentResolver(), pict.getFullSizeId()));
						videoFileExists = f.exists();
					} catch (Exception ex) {
						LoggingUtil.e(TAG, "Video file does not exist: ", ex);
					}

					vw.playMovie.setVisibility(View.VISIBLE);
					vw.playMovie.bringToFront();

					vw.photo.setBackgroundColor(0xFFE2D7B4);
					if (videoFileExists) {
						vw.playMovie.setBackgroundResource(R.drawable.play_button);
						vw.playMovie.setEnabled(true);
						// The listener keeps this page's Picture and passes its full-size id to
						// the player under the "VideoId" extra.
						vw.playMovie.setOnClickListener(new View.OnClickListener() {

							public void onClick(final View v) {
								Intent playVideoIntent = IntentFactory.getInstance().createIntent(getApplicationContext(),
										IntentFactory.PLAY_VIDEO_ACTIVITY);
								playVideoIntent.putExtra("VideoId", pict.getFullSizeId());
								startActivity(playVideoIntent);
							}
						});
					} else {
						vw.playMovie.setEnabled(false);
						vw.playMovie.setBackgroundResource(R.drawable.video_invalid_video);
					}
				} else {
					vw.photoName.setText(pict.getName());
					vw.playMovie.setVisibility(View.INVISIBLE);
					setPhotoNameTextColor(vw, pict);
				}
				setCommentIcon(vw, pict);
				// Click listeners are attached only when a comment exists; otherwise those of the
				// view's earlier item are dropped.
				if (pict.getComment() != null && !"".equals(pict.getComment())) {
					// The tag carries the comment text that the click listener reads when the icon
					// is tapped.
					vw.photoCommentIcon1.setTag(pict.getComment());
					vw.photoCommentIcon2.setTag(pict.getComment());

					setClickListener(vw.photoCommentIcon1, vw);
					setClickListener(vw.photoCommentIcon2, vw);
				} else {
					vw.photoCommentIcon1.setOnClickListener(null);
					vw.photoCommentIcon2.setOnClickListener(null);
				}
				// Each page bind hides the comment panel, so a comment opened on one item does not
				// stay over the next.
				getCommentLayout().setVisibility(View.INVISIBLE);
				setHideCommentListener();
			}
			return vw.view;
		}
		private void findAdapterViews(ViewWrapper vw) {
			vw.videoFrame = (ImageView) vw.view.findViewById(R.id.full_screen_frame_video);
			vw.photo = (ImageView) vw.view.findViewById(R.id.full_screen_image);
			vw.photoName = (TextView) vw.view.findViewById(R.id.full_screen_picture_title);
			vw.videoName = (TextView) vw.view.findViewById(R.id.full_screen_video_title);
			vw.photoCommentIcon1 = (ImageButton) vw.view.findViewById(R.id.full_screen_note_icon_1);
			vw.photoCommentIcon2 = (ImageButton) vw.view.findViewById(R.id.full_screen_note_icon_2);
		}

		/**
		 * Unlike getItem, this does not check the cursor for null.
		 */
		public int getCount() {
			return c.getCount();
		}

		/**
		 * Returns null when there is no cursor or the position is past the last row; the menu
		 * handlers get the selected Picture through this.
		 */
		public Object getItem(final int position) {
			Picture picture = null;

			if (c != null) {
				c.requery();
				if (c.moveToPosition(position)) {
					picture = ObjectMapper.mapPicture(c, true);
				}
			}

			return picture;
		}

		/**
		 * Positions are used as ids, so ids are not stable if the cursor's rows change.
		 */
		public long getItemId(final int position) {
			return position;
		}
	}

	/**
	 * The same icon toggles the panel: it shows the tagged comment when the panel is not visible
	 * and hides it otherwise.
	 */
	private void setClickListener(ImageButton viewComment, ViewWrapper vw) {
		viewComment.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (getCommentLayout().getVisibility() != View.VISIBLE) {
					String comment = (String) viewComment.getTag();
					showPhotoComment(comment);
				} else {
					hidePhotoComment();
				}

			}
		});
	}

	private void setHideCommentListener() {
		getHideComment().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hidePhotoComment();
			}
		});
	}

	/**
	 * A null comment keeps the text already in the field. The panel is made visible before the 700
	 * ms slide starts so that it is drawn during the animation, and the end callback sets it
	 * visible again.
	 */
	private void showPhotoComment(String comment) {
		if (comment != null) {
			getPhotoComment().setText(comment);
		}
		commentAnimation = new TranslateAnimation(0.0f, 0.0f, FROM_Y_DELTA, 0.0f);
		commentAnimation.setDuration(COMMENT_ANIMATION_DURATION);
		getCommentLayout().setVisibility(View.VISIBLE);
		commentAnimation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {}

			public void onAnimationRepeat(Animation animation) {}

			public void onAnimationEnd(Animation animation) {
				getCommentLayout().setVisibility(View.VISIBLE);
			}
		});
		getCommentLayout().startAnimation(commentAnimation);
	}

	/**
	 * Visibility is set to INVISIBLE right after the slide starts; a parent still draws a child
	 * that has a running animation, so the panel slides up before it disappears.
	 */
	private void hidePhotoComment() {
		Animation hideAnimation = new TranslateAnimation(0.0f, 0.0f, 0.0f, FROM_Y_DELTA);
		hideAnimation.setDuration(COMMENT_ANIMATION_DURATION);
		getCommentLayout().startAnimation(hideAnimation);
		getCommentLayout().setVisibility(View.INVISIBLE);
	}

	/**
	 * The photo title is always drawn in black, whatever the picture.
	 */
	private void setPhotoNameTextColor(ViewWrapper vw, Picture pict) {
		int photoNameTextColor = Color.BLACK;
		vw.photoName.setTextColor(photoNameTextColor);
	}

	/**
	 * Sets the comment icons' background levels: 0 for the waypoint's default picture, 2 for a
	 * comment on a waypoint picture, 1 for a comment with no waypoint. Icon 2 is shown only when
	 * the picture is both the default and commented. Example: waypoint 7, default, comment "x"
	 * gives icon 1 at level 0, icon 2 at level 2, icon 2 in front. A non-null empty comment counts
	 * as present here, while getView attaches listeners only for non-empty comments.
	 */
	private void setCommentIcon(ViewWrapper vw, Picture pict) {

		if (pict.getWaypointId() > 0) {
			if (pict.getComment() != null) {
				if (pict.isDefaultForWaypoint()) {
					vw.photoCommentIcon1.getBackground().setLevel(0);
					vw.photoCommentIcon2.getBackground().setLevel(2);
					vw.photoCommentIcon2.setVisibility(View.VISIBLE);
					vw.photoCommentIcon1.setVisibility(View.VISIBLE);
					vw.photoCommentIcon2.bringToFront();
				} else {
					vw.photoCommentIcon1.getBackground().setLevel(2);
					vw.photoCommentIcon1.setVisibility(View.VISIBLE);
					vw.photoCommentIcon2.setVisibility(View.INVISIBLE);
					vw.photoCommentIcon1.bringToFront();
				}
			} else {
				if (pict.isDefaultForWaypoint()) {
					vw.photoCommentIcon1.getBackground().setLevel(0);
					vw.photoCommentIcon1.setVisibility(View.VISIBLE);
					vw.photoCommentIcon2.setVisibility(View.INVISIBLE);
					vw.photoCommentIcon1.bringToFront();
				} else {
					vw.photoCommentIcon1.setVisibility(View.INVISIBLE);
					vw.photoCommentIcon2.setVisibility(View.INVISIBLE);
				}
			}
		} else {
			if (pict.getComment() != null) {
				vw.photoCommentIcon1.getBackground().setLevel(1);
				vw.photoCommentIcon1.setVisibility(View.VISIBLE);
				vw.photoCommentIcon2.setVisibility(View.INVISIBLE);
				vw.photoCommentIcon1.bringToFront();
			} else {
				vw.photoCommentIcon1.setVisibility(View.INVISIBLE);
				vw.photoCommentIcon2.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	protected boolean showMenu() {
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * With nothing selected the menu is left as it was. Any exception is logged and the method
	 * still returns true.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean showMenu = showMenu();

		try {
			if (!showMenu) return false;

			Picture picture = null;
			Object obj = this.gallery.getSelectedItem();
			if(obj != null){
				picture = (Picture)obj;
				if(picture.isVideo()) {
					// The size check keeps repeated prepares from adding the four share items
					// again while a video stays selected.
					if (menu.size() == 0) {
						menu.add(Menu.NONE, UPLOAD_TO_YOUTUBE, Menu.NONE, getString(R.string.Share_video_Youtube))
								.setIcon(R.drawable.ci_mainmenu_mnuicon);
						menu.add(Menu.NONE, UPLOAD_TO_FACEBOOK, Menu.NONE, getString(R.string.Share_video_Facebook))
								.setIcon(R.drawable.ci_mainmenu_mnuicon);
						menu.add(Menu.NONE, UPLOAD_TO_FLICKR, Menu.NONE, getString(R.string.Share_video_Flickr))
								.setIcon(R.drawable.ci_mainmenu_mnuicon);
						menu.add(Menu.NONE, UPLOAD_TO_PICASA, Menu.NONE, getString(R.string.Share_video_Picasa))
								.setIcon(R.drawable.ci_mainmenu_mnuicon);
					}
				}else{
					menu.removeItem(UPLOAD_TO_YOUTUBE);
					menu.removeItem(UPLOAD_TO_FACEBOOK);
					menu.removeItem(UPLOAD_TO_FLICKR);
					menu.removeItem(UPLOAD_TO_PICASA);
				}
			}
		} catch (Exception e) {
			LoggingUtil.e(TAG, "Could not display menu.", e);
		}

		return true;
	}

	/**
	 * Each case checks the network with the flag set to true, then confirms the selected item is
	 * still a video before starting an upload with its picture id and trip id. Known ids return
	 * true even when no upload starts; unknown ids return false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
			case UPLOAD_TO_YOUTUBE:{
				if(NetworkUtils.isNetworkAvailable(this, true)){
					Picture picture = null;
					Object obj = this.gallery.getSelectedItem();
					if (obj != null) {
						picture = (Picture)obj;
						if(picture.isVideo()) {
							PhotoAdmin.startYoutubeUpload(this,
									picture.getId(), picture.getTripId());
						}
					}
				}
			}
			break;
			case UPLOAD_TO_FACEBOOK:{
				if(NetworkUtils.isNetworkAvailable(this, true)){
					Picture picture = null;
					Object obj = this.gallery.getSelectedItem();
					if (obj != null) {
						picture = (Picture)obj;
						if(picture.isVideo()) {
							PhotoAdmin.startFacebookVideoUpload(this,
									picture.getId(), picture.getTripId());
						}
					}
				}
			}
			break;
			case UPLOAD_TO_FLICKR:{
				if(NetworkUtils.isNetworkAvailable(this, true)){
					Picture picture = null;
					Object obj = this.gallery.getSelectedItem();
					if (obj != null) {
						picture = (Picture)obj;
						if(picture.isVideo()) {
							PhotoAdmin.startFlickrVideoUpload(this,
									picture.getId(), picture.getTripId());
						}
					}
				}
			}
			break;
			case UPLOAD_TO_PICASA:{
				if(NetworkUtils.isNetworkAvailable(this, true)){
					Picture picture = null;
					Object obj = this.gallery.getSelectedItem();
					if (obj != null) {
						picture = (Picture)obj;
						if(picture.isVideo()) {
							PhotoAdmin.startPicasaVideoUpload(this,
									picture.getId(), picture.getTripId());
						}
					}
				}
			}
			break;
			default:
				result = false;
		}

		return result;
	}

}
