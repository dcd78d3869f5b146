/*
 * Gallery screen opened by EmailExportActivity for a result. It reuses PhotosActivity and feeds it
 * every picture with data for the trip named in "TRIP_ID". Tapping a thumbnail returns that
 * picture's id under PICTURE_ID with RESULT_OK and closes the screen.
 */
package com.fenlatro.mobile.tripjournal.emailexport;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ViewGroup;

import com.fenlatro.mobile.tripjournal.common.IntentFactory;
import com.fenlatro.mobile.tripjournal.common.NavigationDecorator;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.photo.PhotosActivity;
import com.fenlatro.mobile.tripjournallite.R;

public class EmailExportImagePickerActivity extends PhotosActivity
{
	/**
	 * Extra key that EmailExportActivity reads in onActivityResult.
	 */
	public static final String PICTURE_ID = "picture_id";

	private int tripId;

	@Override
	protected void finishViewUpdate(final Bundle savedInstanceState)
	{
		super.finishViewUpdate(savedInstanceState);
		// The trip id defaults to -1 when the extra is missing.
		tripId = getIntent().getIntExtra("TRIP_ID", -1);
		gallery.cancelLongPress();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) gallery.getLayoutParams();
		// Each resume pushes the gallery down by a fixed 65-pixel top margin.
		params.topMargin = 65;
		gallery.setLayoutParams(params);

	}

	@Override
	protected int[] getBackgrounds()
	{
		return new int[] { R.drawable.book_background_left, R.drawable.book_background_right };
	}

	@Override
	protected int getContentViewId()
	{
		return R.layout.google_earth_export_image_picker;
	}

	@Override
	protected int getLayoutId()
	{
		return R.id.google_earth_export_image_picker_layout;
	}

	@Override
	protected NavigationDecorator getNavigationDecorator()
	{
		NavigationDecorator.NavigationItem previousItem = new NavigationDecorator.NavigationItem();
		previousItem.targetIntent = IntentFactory.PREVIOUS_SCREEN_INTENT;
		previousItem.targetLabel = getString(R.string.Cancel_label);

		return new NavigationDecorator(getString(R.string.KmzImagePicker_title), null);
	}

	@Override
	protected Cursor getPictures()
	{
		return PersistenceClient.getDaoFactory().getMediaDao().getAllPicturesWithData(tripId);
	}

	@Override
	protected String getScreenTitle()
	{
		return "";
	}

	@Override
	protected int getTripId()
	{
		return tripId;
	}

	@Override
	protected void onPhotoThumbClick(final int tripId, final int photoIdx)
	{
		Bundle bundle = new Bundle();
		// The adapter item at the tapped index is the picture id.
		int photoId = (Integer) gallery.getAdapter().getItem(photoIdx);
		bundle.putInt(PICTURE_ID, photoId);
		setResult(RESULT_OK, new Intent().setAction(String.valueOf(photoId)));

		Intent intent = new Intent();
		intent.putExtras(bundle);
		// This call replaces the earlier result, so the caller receives this intent with the
		// PICTURE_ID extra.
		setResult(RESULT_OK, intent);
		finish();
	}
}
