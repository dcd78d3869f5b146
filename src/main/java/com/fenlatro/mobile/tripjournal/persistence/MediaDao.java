package com.fenlatro.mobile.tripjournal.persistence;

import android.database.Cursor;

import com.fenlatro.mobile.tripjournal.model.Picture;

import java.util.List;

/**
 * Media (photo and video) data access; the cursors are left to the caller to close. withData
 * also loads the thumbnail bytes.
 */
public interface MediaDao {

	public abstract Picture getMediaItem(int id, boolean withData);

	public abstract Cursor getMediaItem(int id);

	public abstract Picture getFirstMediaItemHavingLocationInformation(int tripId);

	public abstract Picture getDefaultWaypointMediaItem(int tripId, int waypointId, boolean withData);

	public abstract Cursor getTripMediaItems(int tripId);

	public abstract Cursor getTripPictures(int tripId);

	public abstract Cursor getTripVideos(int tripId);

	public abstract Cursor getMediaItems(int tripId, int waypointId);

	public abstract Cursor getPictures(int tripId, int waypointId);

	public abstract Cursor getVideos(int tripId, int waypointId);

	public abstract Picture getPicture(int tripId, int pictureId);

	/**
	 * Inserts an item whose id is 0 or below, else updates it; withData also stores the
	 * thumbnail bytes.
	 */
	public abstract Picture saveMediaItem(Picture picture, boolean withData);

	public abstract void setDefaultForWaypoint(int pictureId, int tripId, boolean isDefault);

	public abstract void deleteMediaItem(int id);

	public abstract Cursor getAllPicturesWithData(int tripId);

	/**
	 * The trip's media as getTripMediaItems, with the thumbnail bytes.
	 */
	public abstract Cursor getTripMediaItemsWithData(int tripId);

	/**
	 * The waypoint's media as getMediaItems, with the thumbnail bytes.
	 */
	public abstract Cursor getMediaItemsWithData(int tripId, int waypointId);

	public abstract Cursor getDefaultWaypointPicturesWithData(int tripId);

	public abstract int getTotalNumberOfPictures(int tripId);

	public abstract int getDefaultWaypointTotalNumberOfPictures(int tripId);

	/**
	 * The lowest and the highest position of the trip's pictures, in a list that may be changed;
	 * empty if the trip has none.
	 */
	public abstract List<Integer> getFirstAndLastPicturePositions(int tripId);

	public abstract Picture getPictureFromPosition(int tripId, int position);

	public abstract Picture getLastPhotoTakenForTrip(int tripId);
}
