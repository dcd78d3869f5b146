/*
 * Shows one trip's photos and videos as a grid of thumbnails, with a long-press menu for renaming,
 * deleting, comments, map location, default photo and video sharing. Subclasses supply the trip id
 * and a cursor of media rows; onResume builds or requeries that cursor and binds it to the grid
 * through ImageAdapter, and closes the screen when there are no rows. ImageAdapter decodes
 * thumbnail bytes from a TripMiniThumbFile that is opened on every resume and caches the bitmaps
 * in mCache. onPause, onStop and onDestroy release the cursor, the thumb file and the cache, and
 * set paused so getView stops reading them. gallery must be assigned before onResume, since
 * onResume uses it directly.
 */
package com.fenlatro.mobile.tripjournal.photo;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlatro.mobile.tripjournal.common.BaseActivity;
import com.fenlatro.mobile.tripjournal.common.CleanupUtils;
import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.common.NavigationDecorator;
import com.fenlatro.mobile.tripjournal.common.NetworkUtils;
import com.fenlatro.mobile.tripjournal.common.OrientationDecorator;
import com.fenlatro.mobile.tripjournal.model.Picture;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.photo.image.gallery.TripMiniThumbFile;
import com.fenlatro.mobile.tripjournallite.R;

import java.util.WeakHashMap;

public abstract class PhotosActivity extends BaseActivity {
	private final String TAG = "PhotosActivity";
	public static String CALLING_FROM_CONTEXT_MENU = "context_menu";

	/**
	 * These values are both the item ids given to menu.add in addContextMenu and the cases that
	 * onContextItemSelected switches on, so each must stay unique.
	 */
	protected final static int CONTEXTMENU_RENAME_PHOTO_ITEM = 0;
	protected final static int CONTEXTMENU_DELETE_PHOTO_ITEM = 1;
	protected final static int CONTEXTMENU_ATTACH_COMMENT_ITEM = 2;
	protected final static int CONTEXTMENU_EDIT_COMMENT_ITEM = 3;
	protected final static int CONTEXTMENU_DELETE_COMMENT_ITEM = 4;
	protected final static int CONTEXTMENU_LOCATE_ON_MAP_ITEM = 5;
	protected final static int CONTEXTMENU_SET_AS_DEFAULT_PHOTO_ITEM = 6;
	protected final static int CONTEXTMENU_YOTUBE_UPLOAD_ITEM = 7;
	protected final static int CONTEXTMENU_FACEBOOK_VIDEO_UPLOAD_ITEM = 8;
	protected final static int CONTEXTMENU_FLICKR_VIDEO_UPLOAD_ITEM = 9;
	protected final static int CONTEXTMENU_PICASA_VIDEO_UPLOAD_ITEM = 10;

	protected CustomGridView gallery;
	/**
	 * Opened in onResume for the current trip and set to null on pause, stop and destroy, so
	 * updatePicture can read from it only between onResume and onPause.
	 */
	private TripMiniThumbFile mnThumbFile;
	private Cursor picCursor;
	/**
	 * Keyed by the row's PositionInTrip, not by grid position. Keys are held weakly, so an entry
	 * can vanish at any time; a miss just decodes the thumbnail from the file again.
	 */
	protected WeakHashMap<Integer, Bitmap> mCache = new WeakHashMap<Integer,Bitmap>();
	/**
	 * The last position getView drew. onResume restores the grid selection to it if the cursor
	 * still has that many rows.
	 */
	private int lastItemPos;
	
	/**
	 * True from onPause until the end of the next onResume. While it is true, getView hands back
	 * the recycled view untouched, so no row is drawn after mnThumbFile has been set to null.
	 */
	private boolean paused = false;
	
	public PhotosActivity() {
  }
	
	@Override
  public OrientationDecorator getOrientationDecorator() {
		return super.getOrientationDecorator();
  }
	
  @Override
  protected int[] getBackgrounds() {
  	return new int[] { R.drawable.book_background_left, R.drawable.book_background_right };
  }
	
  @Override
  protected int getContentViewId() {
	  return R.layout.trip_photos;
  }

  @Override
  protected int getLayoutId() {
	  return R.id.trip_photos_layout;
  }
	 
  @Override
  protected void onPause() {
    super.onPause();
		LoggingUtil.d(TAG, "onPause");
		// The cursor is only deactivated here, so that onResume can requery it; onStop closes it
		// and sets it to null, which makes onResume rebuild it through populateGridView.
		if (picCursor != null) picCursor.deactivate();
		if (mnThumbFile != null) {
			mnThumbFile.deactivate();
			mnThumbFile = null;
		}
		paused = true;
  }
  
  @Override
  protected void onStop() {
  	super.onStop();
  	LoggingUtil.d(TAG, "onStop");
  	if (picCursor != null) {
			picCursor.close();
			picCursor = null;
		}
		if (mnThumbFile != null) {
			mnThumbFile.deactivate();
			mnThumbFile = null;
		}
  	clearPhotoCache();
		paused = true;		
  }
  
  private void clearPhotoCache() {
  	LoggingUtil.d(TAG, "Start clean-up photo cache");
  	// The count of non-null bitmaps is used only for the log line. The bitmaps themselves are just
  	// dropped from the map before a garbage collection is requested.
  	int count = 0;
  	if (mCache != null) {
  		for (Bitmap bitmap : mCache.values()) {
  			if (bitmap != null) {
  				count++;
  			}
  		}
  	}
		LoggingUtil.d(TAG, count + " photos have been released.");
		mCache.clear();
		System.gc();
  }
  
  @Override
  protected void onDestroy() {
  	super.onDestroy();
  	LoggingUtil.d(TAG, "onDestroy");
  	if (picCursor != null) {
			picCursor.close();
			picCursor = null;
		}
		if (mnThumbFile != null) {
			mnThumbFile.deactivate();
			mnThumbFile = null;
		}
  	clearPhotoCache();
  	if (gallery != null) {
  		gallery.destroyDrawingCache();
  		gallery = null;
  	}
    // Set to null only after clearPhotoCache, which still needs the map.
    mCache = null;
		paused = true;  	
  }
	 
	
  @Override
  protected void onResume() {
    super.onResume();
    // picCursor is null on first start or after onStop, and then a new cursor and adapter are
    // built. After onPause it is only deactivated, so requery is enough.
    if (picCursor == null) {
    	populateGridView();
    }
    else {
    	picCursor.requery();
    }
    // finish() only schedules the close, so the rest of this method still runs on an empty cursor.
    if (picCursor.getCount() == 0) {
    	finish();
    }
    // A new thumb file is opened on every resume because onPause and onStop drop the previous one.
    mnThumbFile = new TripMiniThumbFile(getTripId());
    // A stale position is skipped. For example, lastItemPos 12 is not restored when the cursor now
    // holds 10 rows.
    if (lastItemPos < picCursor.getCount()) {
    	gallery.setSelection(lastItemPos);
    }
    gallery.setVerticalFadingEdgeEnabled(false);
    // Clearing the cache on resume forces thumbnails to be decoded again from the newly opened
    // thumb file.
    mCache.clear();
		paused = false;
  }

	/**
	 * Also runs from the delete and set-as-default handlers, so the grid shows changes made by
	 * PhotoAdmin. The old cursor is closed before a new one and a new adapter replace it.
	 */
	private void populateGridView() {
	  // Query the database and populate the GridView with it.
    if (picCursor != null) picCursor.close();
    picCursor = getPictures();
    gallery.setAdapter(new ImageAdapter(this, picCursor));
    if (picCursor.getCount() == 0) {
    	finish();
    }
  }
  
  @Override
  protected void onPostResume() {
  	super.onPostResume();
  	LoggingUtil.d(TAG, "onPostResume");
  }
    
	@Override
	protected NavigationDecorator getNavigationDecorator() {
		return null;
	}

	protected abstract int getTripId();
	
	protected abstract String getScreenTitle();
	
	/**
	 * The returned cursor must have the columns _id, mini_thumb_magic, PositionInTrip, IsVideo,
	 * DefaultForWaypoint, WaypointId and Name, which ImageAdapter reads by name.
	 */
	protected abstract Cursor getPictures();
	
  /**
   * Receives the clicked grid position as photoPositionInTrip.
   */
  protected abstract void onPhotoThumbClick(final int tripId, final int photoPositionInTrip);

  protected void finishViewUpdate(Bundle savedInstanceState) {
    // Assigns gallery, which onResume, populateGridView and both menu callbacks use.
    gallery = (CustomGridView)findViewById(R.id.trip_gallery);
    gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
      	onPhotoThumbClick(getTripId(), pos);
      }
    });    
  }
  
  /**
   * Create context menu for this picture gallery.
   */
  protected void addContextMenu(final GridView photoGrid) {
    photoGrid.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {      
      public void onCreateContextMenu(ContextMenu menu, View arg1, ContextMenu.ContextMenuInfo menuInfo) {
      	// The menu is built for the long-pressed cell. Its media id comes from the adapter's
      	// getItem, and the full Picture is loaded from the DAO so that the menu can depend on its
      	// fields.
      	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
      	int photoId = (Integer)gallery.getAdapter().getItem(info.position);
      	Picture p = PersistenceClient.getDaoFactory().getMediaDao().getMediaItem(photoId,false);

        //Context menu setup
       menu.setHeaderTitle(((p.isVideo()) ? R.string.VideoAdmin_title : R.string.PhotoAdmin_title));
       menu.add(0, CONTEXTMENU_RENAME_PHOTO_ITEM, 0, getString((p.isVideo() ? R.string.ContextMenu_Rename_video : R.string.ContextMenu_Rename_photo)));
       menu.add(0, CONTEXTMENU_DELETE_PHOTO_ITEM, 1, getString((p.isVideo() ? R.string.ContextMenu_Delete_video : R.string.ContextMenu_Delete_photo)));
       // A photo without a comment gets Attach; a photo with one gets Edit and Delete instead.
       if (p.getComment() == null) {
         menu.add(0, CONTEXTMENU_ATTACH_COMMENT_ITEM, 2, getString(R.string.ContextMenu_Attach_comment));
       }
       else {
         menu.add(0, CONTEXTMENU_EDIT_COMMENT_ITEM, 3, getString(R.string.ContextMenu_Edit_comment));
         menu.add(0, CONTEXTMENU_DELETE_COMMENT_ITEM, 4, getString(R.string.ContextMenu_Delete_comment));
       }
       
       // Locate on map is shown only for media that has a location and is not tied to a waypoint
       // (waypointId <= 0).
       if (p.getLocation() != null && p.getWaypointId() <= 0) {
         menu.add(0, CONTEXTMENU_LOCATE_ON_MAP_ITEM, 5, getString(R.string.ContextMenu_Locate_on_map));
       }
       
       // Set as default is shown only for a non-video item that is tied to a waypoint and is not
       // already that waypoint's default.
       if ((p.isDefaultForWaypoint() == false) && (p.getWaypointId() > 0) && (p.isVideo() == false)) {
        	menu.add(0, CONTEXTMENU_SET_AS_DEFAULT_PHOTO_ITEM, 6, getString(R.string.ContextMenu_Set_as_default_photo));
       }
       // The four sharing entries appear only for videos.
       if (p.isVideo()) {
         menu.add(0, CONTEXTMENU_YOTUBE_UPLOAD_ITEM, 7, getString(R.string.Share_video_Youtube));
       }
       if (p.isVideo()) {
       	menu.add(0, CONTEXTMENU_FACEBOOK_VIDEO_UPLOAD_ITEM, 8, getString(R.string.Share_video_Facebook));
       }
       if (p.isVideo()) {
       	menu.add(0, CONTEXTMENU_FLICKR_VIDEO_UPLOAD_ITEM, 9, getString(R.string.Share_video_Flickr));
       }
       if (p.isVideo()) {
         	menu.add(0, CONTEXTMENU_PICASA_VIDEO_UPLOAD_ITEM, 10, getString(R.string.Share_video_Picasa));
      }
      }
    });
  }
  
  /**
   * Handler for context menu item.
   */
  @Override
	public boolean onContextItemSelected(MenuItem item) {
  	// The media id and Picture are looked up again from the position when the item is chosen, not
  	// kept from when the menu was built.
  	AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)(item.getMenuInfo());
  	int photoId = (Integer)gallery.getAdapter().getItem(menuInfo.position);
    Picture p = PersistenceClient.getDaoFactory().getMediaDao().getMediaItem(photoId,false);
  	Intent intent;
  	
		switch (item.getItemId()) {
	    case CONTEXTMENU_RENAME_PHOTO_ITEM: {
	    	//user wants to rename photo
	    	intent = PhotoAdmin.startRenamePhoto(getApplicationContext(), getTripId(), photoId, true);
	    	startActivity(intent);
	    	return true;
      }
	    case CONTEXTMENU_DELETE_PHOTO_ITEM: {
	    	//user wants to delete photo
        	Handler handler = new Handler() {
			@Override
        	  public void handleMessage(final Message msg) {
					super.handleMessage(msg);
					populateGridView();
				}        	  
        	};
        	PhotoAdmin.startDeletePhoto(handler, this, photoId, getString(R.string.Warning_title), getString((p.isVideo() ? R.string.PhotoAdmin_delete_video_dialog_message:R.string.PhotoAdmin_delete_photo_dialog_message)), getString(R.string.Warning_yes_button_label), getString(R.string.Warning_no_button_label));
        return true;
      }
	    case CONTEXTMENU_ATTACH_COMMENT_ITEM: {
	    	//user wants to attach a comment
        	intent = PhotoAdmin.startAttachComment(getApplicationContext(), getTripId(), photoId);
	    	startActivity(intent);
        return true;
      }
	    case CONTEXTMENU_EDIT_COMMENT_ITEM: {
	    	//user wants to edit a comment
        	intent = PhotoAdmin.startAttachComment(getApplicationContext(), getTripId(), photoId);
	    	startActivity(intent);
        return true;
      }
	    case CONTEXTMENU_DELETE_COMMENT_ITEM: {
      	//user wants to remove a comment
        PhotoAdmin.startDeleteComment(this, getString(R.string.Warning_title), getString((p.isVideo() ? R.string.PhotoAdmin_delete_comment_dialog_message_video:R.string.PhotoAdmin_delete_comment_dialog_message)), getString(R.string.Warning_yes_button_label), getString(R.string.Warning_no_button_label), photoId);
        return true;
      }
	    case CONTEXTMENU_LOCATE_ON_MAP_ITEM: {
      	//user wants to locate photo on map
	    	intent = PhotoAdmin.startLocateOnMap(this, photoId, activityIndex);
	    	startActivity(intent);
        return true;
      }
	    case CONTEXTMENU_SET_AS_DEFAULT_PHOTO_ITEM: {
      	Handler h = new Handler() {
      		@Override
      		public void handleMessage(final Message msg) {
      			super.handleMessage(msg);
      			populateGridView();
      	  	}
      	};
	    	PhotoAdmin.setAsDefaultPhoto(h, this, photoId, activityIndex);
        return true;
      }
	    case CONTEXTMENU_YOTUBE_UPLOAD_ITEM: {
    		// Each upload runs only when NetworkUtils reports a network. Otherwise the break falls
    		// through to return false.
    		if (NetworkUtils.isNetworkAvailable(this, true)) {
      	  	PhotoAdmin.startYoutubeUpload(this, photoId, getTripId());
      	  	return true;
    		}
    		break;
      }
	    case CONTEXTMENU_FACEBOOK_VIDEO_UPLOAD_ITEM: {
    		if (NetworkUtils.isNetworkAvailable(this, true)) {
    			PhotoAdmin.startFacebookVideoUpload(this, photoId, getTripId());
      	  return true;
    		}
    		break;
      }
	    case CONTEXTMENU_FLICKR_VIDEO_UPLOAD_ITEM: {
    		if (NetworkUtils.isNetworkAvailable(this, true)) {
    			PhotoAdmin.startFlickrVideoUpload(this, photoId, getTripId());
    			return true;
    		}
	  		break;
      }
	    case CONTEXTMENU_PICASA_VIDEO_UPLOAD_ITEM: {
    		if (NetworkUtils.isNetworkAvailable(this, true)) {
    			PhotoAdmin.startPicasaVideoUpload(this, photoId, getTripId());
    			return true;
    		}
    		break;
      }
		}
		return false;
	}  

  /**
   * Stored as the tag of each grid cell so that recycled cells skip findViewById. pictureId is the
   * _id of the row the cell currently shows, or 0 if the cursor could not move there.
   */
  static class ThumbViewHolder {
  	int pictureId;
  	TextView text;
  	ImageView thumb;
  	ImageView frame;
		public int getPictureId() {
			return pictureId;
		}
		public void setPictureId(int pictureId) {
			this.pictureId = pictureId;
		}
  }
  
  /**
   * getCount and updatePicture use c, while getItem and getView use picCursor. For the adapter
   * that populateGridView creates, both refer to the same cursor.
   */
  class ImageAdapter extends BaseAdapter {
      LayoutInflater mInflater;
      private Cursor c;
      
      public ImageAdapter(Context ctx, Cursor allPhotosAndVideos) {
      	allPhotosAndVideos.moveToFirst();
      	c = allPhotosAndVideos;
      	mInflater = LayoutInflater.from(ctx);
      }

      public int getCount() {
      	return c.getCount();
      }

      /**
       * Returns the row's _id boxed as an Integer, or null when the position is outside the
       * cursor.
       */
      public Object getItem(int position) {
      	if (picCursor.moveToPosition(position)) {
      		int pictureId = picCursor.getInt(picCursor.getColumnIndex("_id"));
      		return Integer.valueOf(pictureId);
      	}
      	else {
      	    return null;
      	}
      }

      /**
       * Returns the grid position, not the database id.
       */
      public long getItemId(int position) {
      	return position;
      }
      
			public View getView(final int position, View convertView, ViewGroup parent) {
      	if (paused) {
      		return convertView;
      	}
        ThumbViewHolder holder = null;
        if (convertView == null) {
          convertView = mInflater.inflate(R.layout.photo_thumbs_item, parent, false);
          holder = new ThumbViewHolder();
          holder.text = (TextView)convertView.findViewById(R.id.photo_name);
          holder.thumb = (ImageView)convertView.findViewById(R.id.photo_thumb_img);
          holder.frame = (ImageView)convertView.findViewById(R.id.photo_thumb_frame);
          convertView.setTag(holder);
        }
        else {
          holder = (ThumbViewHolder)convertView.getTag();
        }
        // id stays 0 if the cursor cannot move to this position.
        int id = 0;
        if (picCursor.moveToPosition(position)) {
      		id = picCursor.getInt(picCursor.getColumnIndex("_id"));
        }
        holder.setPictureId(id);
        updatePicture(position, holder);
        // While scrolling, this is the cell drawn most recently, not necessarily the top one.
        lastItemPos = position;
        return convertView;
      }
			
			private void updatePicture(final int position, final ThumbViewHolder holder) {
				/* let's find our item's mini_thumb_magic ID */
        c.moveToPosition(position);
        long magic = c.getLong(c.getColumnIndex("mini_thumb_magic"));
        int positionInTrip = c.getInt(c.getColumnIndex("PositionInTrip"));
        
        boolean isVid = false;
        // A null IsVideo counts as a photo. Only the value 1 counts as a video.
        if (!c.isNull(c.getColumnIndex("IsVideo"))) {
            isVid = (c.getInt(c.getColumnIndex("IsVideo"))==1?true:false);
        }
        
        boolean defaultPhoto = false;
        if (!c.isNull(c.getColumnIndex("DefaultForWaypoint"))) {
        	defaultPhoto = (c.getInt(c.getColumnIndex("DefaultForWaypoint"))==1?true:false);
        }

				// A null WaypointId becomes -1.
				int waypointId = -1;
        if (!c.isNull(c.getColumnIndex("WaypointId"))) {
        	waypointId = c.getInt(c.getColumnIndex("WaypointId"));
        }

        // Both -1 and -100 get the second text colour. The frame check below uses waypointId > 0
        // instead, so for example a WaypointId of 0 gets the first colour but the plain photo
        // frame.
        if ((waypointId != -1) && (waypointId != -100))
        	holder.text.setTextColor(0xFF265272);
        else
      		holder.text.setTextColor(0xFF64231C);
        
        //Retrieve thumb from cache.
       	Bitmap bmp = mCache.get(positionInTrip);
      	if (bmp != null) {
      		holder.thumb.setImageBitmap(bmp);
      	}
      	else {
					byte[] data = mnThumbFile.getMiniThumbFromFile(positionInTrip, null, magic);
					if (data != null) {
						try {
							bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
							mCache.put(positionInTrip, bmp);
							holder.thumb.setImageBitmap(bmp);
						} catch (OutOfMemoryError e) {
							LoggingUtil.e(TAG, "OOM encountered. Let's try to recover.");
							CleanupUtils.releaseMemory();
		        	holder.thumb.setImageBitmap(null);
		        	mCache.clear();
						}
					}
					else {
						// With no thumbnail bytes, the cell shows no image, and nothing is cached
						// for it, so the file is read again on the next draw.
						holder.thumb.setImageBitmap(null);
					}
      	}
        
        String picName = c.getString(c.getColumnIndex("Name"));
        holder.text.setText(picName);
        
        //Reset frame background.
        if (isVid) {
        	//photo is a video.
        	holder.frame.setBackgroundResource(R.drawable.vpts_frame_waypt_video_normal);
        }
        else if (waypointId > 0) {
        	if (defaultPhoto) {
        		holder.frame.setBackgroundResource(R.drawable.vpts_frame_waypt_photo_default_normal);
        	}
        	else {
        		holder.frame.setBackgroundResource(R.drawable.vpts_frame_waypt_photo_normal);
        	}	  	
        }
        else {
        	holder.frame.setBackgroundResource(R.drawable.vpts_frame_waypt_photo_normal);
        }
      }
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
  	super.onActivityResult(requestCode, resultCode, data);
  	// The result is only logged; the grid is not refreshed here.
  	if (data != null && data.getData() != null) {
  		LoggingUtil.i(TAG, data.getData().getEncodedPath());
  	}
  }
}
