/*
 * Builds the screen where a trip is prepared for sending by email as KMZ, GPX or a whole trip,
 * driven by the "TRIP_ID" and "EXPORT_TYPE" extras of the starting intent. finishViewUpdate binds
 * the views, loads the trip, shows the estimated size and the default picture, and wires the
 * buttons. onResume recounts the selected recipients and decides again whether export is allowed.
 * A picture chosen in the image picker comes back through onActivityResult and replaces photoId.
 * exportTrip then passes trip id, photoId and the typed message to the next screen for the chosen
 * type and closes this one.
 */
package com.fenlatro.mobile.tripjournal.emailexport;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlatro.mobile.tripjournal.common.BaseActivity;
import com.fenlatro.mobile.tripjournal.common.IntentFactory;
import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.common.NavigationDecorator;
import com.fenlatro.mobile.tripjournal.common.NetworkUtils;
import com.fenlatro.mobile.tripjournal.emailexport.kmzexport.kmz.EmailFiller;
import com.fenlatro.mobile.tripjournal.model.Picture;
import com.fenlatro.mobile.tripjournal.model.Trip;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.photo.image.gallery.TripMiniThumbFile;
import com.fenlatro.mobile.tripjournallite.R;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class EmailExportActivity extends BaseActivity
{
	/**
	 * Extra key under which exportTrip passes the typed mail text to the next screen.
	 */
	public static final String MESSAGE = "message";

	private static final String TAG = "KmzExportActivity";

	/**
	 * Used only by the remaining-character counter, which shows this value minus the current text
	 * length; the subtraction itself applies no limit and can go below zero.
	 */
	private static final int MAIL_TEXT_MAX_NR_CHARS = 150;

	/**
	 * Request code given to startActivityForResult in openImagePicker and matched in
	 * onActivityResult.
	 */
	private static final int PICK_NEW_IMAGE = 999;

	/**
	 * Divisor that turns byte counts into kilobytes in setExportSize.
	 */
	private static final int KB = 1024;

	private DateFormat dateFormatter;

	private String dateOut;

	private String exportType;

	private ImageView defaultPhotoFrame;

	private Button tapToChangeDefaultPictureButton;

	private TextView kmzDefaultPhotoName;

	private TextView kmzDefaultPhotoCreationDate;

	private TextView nrRecipientsTextView;

	private String nrRecipientsSelectedText;

	private TextView attachedPictureText;

	private TextView exportTotalText;

	private ImageView defaultKmzPhoto;

	private Button selectRecipients;

	private EditText mailMessage;

	private TextView mailNrCharsLeft;

	private Button exportButton;

	/**
	 * Id of the picture to attach, set by setDefaultPhoto or by a pick and sent as "PHOTO_ID"; it
	 * stays 0 when neither found a picture.
	 */
	private int photoId;

	private Trip trip;

	/**
	 * Taken from the "TRIP_ID" extra, with -100 meaning the extra was absent.
	 */
	private int tripId;

	/**
	 * Number of used contacts for this trip, reloaded in every onResume; zero keeps the export
	 * button disabled.
	 */
	private int nrRecipients;

	/**
	 * Width and height in pixels forced onto the thumbnail view by setDefaultPhoto.
	 */
	private static final int DEFAULT_PHOTO_WIDTH = 80;

	private static final int DEFAULT_PHOTO_HEIGHT = 80;

	@Override
	protected void finishViewUpdate(final Bundle savedInstanceState)
	{
		// Views are bound first because every later step here writes to them.
		initViews();

		tripId = getIntent().getIntExtra("TRIP_ID", -100);

		exportType = getIntent().getStringExtra("EXPORT_TYPE");

		// With no trip id only an error is logged and no click listeners are wired, but
		// enableExportButton below still runs in both branches.
		if (tripId == -100)
		{
			LoggingUtil.e(TAG, "The trip id is not set." + "No picture is used for the current screen!!!");
		} else
		{

			trip = PersistenceClient.getDaoFactory().getTripDao().getTrip(tripId);

			// The date pattern comes from resources; dateOut holds the trip start date until a
			// picture date replaces it.
			dateFormatter = new SimpleDateFormat(getText(R.string.Date_format).toString());
			dateOut = dateFormatter.format(trip.getStartDate());

			setExportSize();

			exportButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(final View v)
				{
					// exportType is parsed into the enum at click time, so it must name a
					// TripExportType constant or valueOf throws.
					exportTrip(EmailFiller.TripExportType.valueOf(exportType));
				}
			});

			selectRecipients.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(final View v)
				{
					showRecipientsList();
				}
			});

			showDefaultPicture();

			tapToChangeDefaultPictureButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(final View v)
				{
					openImagePicker();
				}
			});

			// The frame and the tap button both open the same picker.
			defaultPhotoFrame.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(final View v)
				{
					openImagePicker();
				}
			});
		}

		enableExportButton();
	}

	/**
	 * KMZ and GPX exports show a thumbnail to attach, while trip export hides the whole picture
	 * block, including the size line.
	 */
	private void showDefaultPicture()
	{
		switch (EmailFiller.TripExportType.valueOf(exportType))
		{
			case KMZ_EXPORT:
				setDefaultPhoto();
				break;
			case GPX_EXPORT:
				setDefaultPhoto();
				break;
			case TRIP_EXPORT:
				setDefaultPhotoVisibility(ImageView.INVISIBLE);
				break;
			default:
				break;

		}
	}

	private void initViews()
	{
		mailMessage = (EditText) findViewById(R.id.email_message_editText);
		mailMessage.setBackgroundColor(Color.TRANSPARENT);
		kmzDefaultPhotoName = (TextView) findViewById(R.id.kmz_default_photo_name);
		kmzDefaultPhotoCreationDate = (TextView) findViewById(R.id.kmz_default_photo_creation_date);
		nrRecipientsTextView = (TextView) findViewById(R.id.kmz_export_nr_recipients_selected);
		tapToChangeDefaultPictureButton = (Button) findViewById(R.id.kmz_tap_button);
		defaultPhotoFrame = (ImageView) findViewById(R.id.kmz_default_photo_frame);
		attachedPictureText = (TextView) findViewById(R.id.kmz_attached_picture_textView);
		nrRecipientsSelectedText = getString(R.string.KmzExport_Nr_Recipients_Selected);
		defaultKmzPhoto = (ImageView) findViewById(R.id.kmz_default_photo_thumb);
		exportButton = (Button) findViewById(R.id.start_export_button);
		selectRecipients = (Button) findViewById(R.id.kmz_export_select_recipients_btn);
		mailNrCharsLeft = (TextView) findViewById(R.id.kmz_mail_nr_chars_left);
		exportTotalText = (TextView) findViewById(R.id.export_total_text);
	}

	/**
	 * KMZ and trip export only need at least one recipient. GPX is disabled when the trip has no
	 * waypoint with location, no media item with location and no track, or when there are no
	 * recipients; e.g. one recipient, no track and one geotagged photo enables it.
	 */
	private void enableExportButton()
	{
		switch (EmailFiller.TripExportType.valueOf(exportType))
		{
			case KMZ_EXPORT:
				exportButton.setEnabled(nrRecipients == 0 ? false : true);
				break;
			case GPX_EXPORT:
				if (PersistenceClient.getDaoFactory().getWaypointDao().getFirstWaypointHavingLocationInformation(trip.getId()) == null
						&& PersistenceClient.getDaoFactory().getMediaDao().getFirstMediaItemHavingLocationInformation(trip.getId()) == null
						&& PersistenceClient.getDaoFactory().getTrackDao().getFirstTrack(trip.getId()) == null || nrRecipients <= 0)
				{
					exportButton.setEnabled(false);
				} else
				{
					exportButton.setEnabled(true);
				}
				break;
			case TRIP_EXPORT:
				exportButton.setEnabled(nrRecipients == 0 ? false : true);
				break;
			default:
				break;
		}
	}

	/**
	 * Reads the trip's export statistics and shows the total size for KMZ, the route size for GPX
	 * and 0 otherwise, in kilobytes; e.g. 5120 bytes becomes 5 before formatting.
	 */
	private void setExportSize()
	{
		ExportStatistics exportStatistics = ExportStatistics.getExportStatistics(tripId);
		// US symbols fix the decimal separator to a dot whatever the device locale.
		NumberFormat nf = new DecimalFormat(getString(R.string.KMZ_coordinates_format_short), new DecimalFormatSymbols(Locale.US));
		TextView total = (TextView) findViewById(R.id.export_total_text);

		String totalSize;
		switch (EmailFiller.TripExportType.valueOf(exportType))
		{
			case KMZ_EXPORT:
				totalSize = nf.format((exportStatistics.getTotalSize() / KB));
				break;
			case GPX_EXPORT:
				totalSize = nf.format((exportStatistics.getRouteSize() / KB));
				break;
			default:
				totalSize = nf.format(0L);
				break;
		}

		// The formatted number becomes argument {0} of the localized "kb" pattern.
		String totalText = MessageFormat.format(getApplicationContext().getText(R.string.KmzExport_kb_format).toString(), totalSize);
		total.setText(totalText);
	}

	@Override
	protected void onResume()
	{
		// onResume also runs on return from the recipients list, so the count picks up changes
		// made there.
		super.onResume();
		nrRecipients = PersistenceClient.getDaoFactory().getContactDao().getUsedContactsCount(tripId);
		nrRecipientsTextView.setText(MessageFormat.format(nrRecipientsSelectedText, nrRecipients != 0 ? nrRecipients : 0));
		enableExportButton();

		mailMessage.addTextChangedListener(new TextWatcher()
		{
			public void afterTextChanged(final Editable s)
			{
				// The counter is recomputed from the full text after each edit; e.g. 30 typed
				// characters show 120.
				mailNrCharsLeft.setText(String.valueOf(MAIL_TEXT_MAX_NR_CHARS - mailMessage.getText().toString().length()));
			}

			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
			{
			}

			public void onTextChanged(final CharSequence s, final int start, final int before, final int count)
			{
			}
		});
	}

	private void showRecipientsList()
	{
		// Started without a result; the new selection is read back from the contact store in
		// onResume.
		Intent createIntent = IntentFactory.getInstance().createIntent(getApplicationContext(), IntentFactory.RECIPIENTS_LIST_ACTIVITY);
		// Each screen opened from here gets the next activity index.
		createIntent.putExtra("CURRENT_ACTVITY_INDEX", activityIndex + 1);
		createIntent.putExtra("TRIP_ID", tripId);
		createIntent.putExtra("EXPORT_TYPE", exportType);
		startActivity(createIntent);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only a PICK_NEW_IMAGE reply with RESULT_OK and non-null data changes anything.
		if (data != null)
		{

			switch (requestCode)
			{
				case PICK_NEW_IMAGE:
					Bundle extras = data.getExtras();

					switch (resultCode)
					{
						case Activity.RESULT_OK:
							// The id the picker stored under PICTURE_ID.
							int pickedPhotoId = extras.getInt(EmailExportImagePickerActivity.PICTURE_ID);
							Picture picture = PersistenceClient.getDaoFactory().getMediaDao().getPicture(tripId, pickedPhotoId);

							if (picture != null)
							{
								TripMiniThumbFile thumbFile = new TripMiniThumbFile(tripId);
								byte[] photoData = thumbFile.getMiniThumbFromFile(picture.getPosition(), null, picture.getMiniThumbMagic());

								// If no thumbnail bytes are found, the image and captions keep the
								// previous picture, yet photoId below still switches to the picked
								// one.
								if (photoData != null)
								{
									Bitmap bmpThumb = BitmapFactory.decodeByteArray(photoData, 0, photoData.length);
									defaultKmzPhoto.setImageBitmap(bmpThumb);
									kmzDefaultPhotoName.setText(picture.getName());
									dateFormatter = new SimpleDateFormat(getText(R.string.Date_format).toString());
									dateOut = dateFormatter.format(picture.getCreated());
									kmzDefaultPhotoCreationDate.setText(dateOut + "  ");
								}
								photoId = picture.getId();
							}
							break;

						default:
							break;
					}
					break;
				default:
					break;
			}
		}
	}

	private void openImagePicker()
	{
		Intent createIntent = IntentFactory.getInstance().createIntent(getApplicationContext(), IntentFactory.KMZ_IMAGE_PICKER_ACTIVITY);
		createIntent.putExtra("CURRENT_ACTVITY_INDEX", activityIndex + 1);
		createIntent.putExtra("TRIP_ID", tripId);
		// Opened for a result so the chosen picture id comes back to onActivityResult.
		startActivityForResult(createIntent, PICK_NEW_IMAGE);
	}

	private void setDefaultPhoto()
	{
		// The thumbnail view is made visible and resized to the fixed size before any image is
		// loaded into it.
		ViewGroup.LayoutParams params = defaultKmzPhoto.getLayoutParams();
		setDefaultPhotoVisibility(ImageView.VISIBLE);

		params.width = DEFAULT_PHOTO_WIDTH;
		params.height = DEFAULT_PHOTO_HEIGHT;
		defaultKmzPhoto.setLayoutParams(params);

		Picture picture = null;
		// An open trip uses its most recently taken photo, and a closed trip uses a random one.
		if (trip.isOpen())
		{
			picture = PersistenceClient.getDaoFactory().getMediaDao().getLastPhotoTakenForTrip(tripId);
		} else
		{
			// get a random picture from the trip
			picture = getRandomPicture(tripId);
		}

		// Without any picture the default drawable is shown, the tap button and caption are hidden
		// and the frame stops reacting to clicks, so no picker can be opened.
		if (picture == null)
		{
			defaultKmzPhoto.setImageResource(R.drawable.tas_trip_defaultpic);
			tapToChangeDefaultPictureButton.setVisibility(ImageView.INVISIBLE);
			attachedPictureText.setVisibility(ImageView.INVISIBLE);
			defaultPhotoFrame.setClickable(false);
		} else
		{
			photoId = picture.getId();

			TripMiniThumbFile thumbFile = new TripMiniThumbFile(tripId);
			byte[] data = thumbFile.getMiniThumbFromFile(picture.getPosition(), null, picture.getMiniThumbMagic());
			if (data != null)
			{
				Bitmap bmpThumb = BitmapFactory.decodeByteArray(data, 0, data.length);
				defaultKmzPhoto.setImageBitmap(bmpThumb);
			}
			kmzDefaultPhotoName.setText(picture.getName());
			dateFormatter = new SimpleDateFormat(getText(R.string.Date_format).toString());
			dateOut = dateFormatter.format(picture.getCreated());
			kmzDefaultPhotoCreationDate.setText(dateOut + "  ");
		}
	}

	private void setDefaultPhotoVisibility(final int visible)
	{
		defaultKmzPhoto.setVisibility(visible);
		defaultPhotoFrame.setVisibility(visible);
		kmzDefaultPhotoCreationDate.setVisibility(visible);
		kmzDefaultPhotoName.setVisibility(visible);
		tapToChangeDefaultPictureButton.setVisibility(visible);
		attachedPictureText.setVisibility(visible);
		exportTotalText.setVisibility(visible);
	}

	/**
	 * Returns null when the trip has no pictures. Otherwise it picks one of the positions returned
	 * by the media DAO and loads the picture at that position.
	 */
	private Picture getRandomPicture(final int tripId)
	{
		Picture picture;

		List<Integer> picturePositionsInTrip = PersistenceClient.getDaoFactory().getMediaDao().getFirstAndLastPicturePositions(tripId);

		// if there are no pictures in the travel, it will not return any value
		if (picturePositionsInTrip.isEmpty())
		{
			picture = null;
		} else
		{
			LoggingUtil.d(TAG, picturePositionsInTrip.toString());

			// Shuffling the returned list and taking element 0 picks one of its positions at
			// random; e.g. from [3, 17] either 3 or 17.
			Collections.shuffle(picturePositionsInTrip);
			int randomPicturePosition = picturePositionsInTrip.get(0);

			LoggingUtil.d(TAG, "randomPicturePosition: " + randomPicturePosition);
			picture = PersistenceClient.getDaoFactory().getMediaDao().getPictureFromPosition(tripId, randomPicturePosition);
		}

		return picture;
	}

	/**
	 * Action method for export.
	 * 
	 */
	private void exportTrip(final EmailFiller.TripExportType exportType)
	{
		Intent intent = null;
		// Chooses the next screen by export type; trip export also clears activities above its
		// target from the back stack.
		switch (exportType)
		{
			case KMZ_EXPORT:
				intent = IntentFactory.getInstance().createIntent(getApplicationContext(), IntentFactory.KMZ_EXPORT_POPUP_ACTIVITY);
				break;
			case GPX_EXPORT:
				intent = IntentFactory.getInstance().createIntent(getApplicationContext(), IntentFactory.GPX_EXPORT_PROGRESS);
				break;
			case TRIP_EXPORT:
				intent = IntentFactory.getInstance().createIntent(getApplicationContext(), IntentFactory.MAIL_EXPORT_POPUP_ACTIVITY);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				break;
			default:
				break;

		}
		// Only with network available are the extras added, the next screen started and this one
		// finished; otherwise the user stays here.
		if (NetworkUtils.isNetworkAvailable(this, true))
		{
			intent.putExtra("TRIP_ID", tripId);
			intent.putExtra("PHOTO_ID", photoId);
			intent.putExtra(EmailExportActivity.MESSAGE, mailMessage.getText().toString());
			startActivity(intent);
			finish();
		}
	}

	@Override
	protected int[] getBackgrounds()
	{
		return new int[] { R.drawable.book_background_left, R.drawable.book_background_right };
	}

	@Override
	protected int getContentViewId()
	{
		return R.layout.google_earth_export;
	}

	@Override
	protected int getLayoutId()
	{
		return R.id.google_earth_export_layout;
	}

	/**
	 * The decorator receives the title for the current type and the next item, whose callback
	 * opens the settings screen.
	 */
	@Override
	protected NavigationDecorator getNavigationDecorator()
	{
		NavigationDecorator.NavigationItem previousItem = new NavigationDecorator.NavigationItem();
		previousItem.targetIntent = IntentFactory.PREVIOUS_SCREEN_INTENT;
		previousItem.targetLabel = getText(R.string.KmzExport_previous_label).toString();

		NavigationDecorator.NavigationItem nextItem = new NavigationDecorator.NavigationItem();
		nextItem.targetIntent = IntentFactory.PREVIOUS_SCREEN_INTENT;
		nextItem.targetLabel = getText(R.string.KmzExport_next_label).toString();
		nextItem.navigationCallback = getEditEmailCallback();

		return new NavigationDecorator(getScreenTitle(), nextItem);
	}

	private String getScreenTitle()
	{
		// The KMZ title is the starting value, replaced per export type.
		String title = getText(R.string.KmzExport_title).toString();
		switch (EmailFiller.TripExportType.valueOf(exportType))
		{
			case KMZ_EXPORT:
				title = getText(R.string.KmzExport_title).toString();
				break;
			case GPX_EXPORT:
				title = getText(R.string.GpxExport_title).toString();
				break;
			case TRIP_EXPORT:
				title = getText(R.string.TripAdmin_export_trip_button_text).toString();
				break;
			default:
				break;

		}
		return title;
	}

	private NavigationDecorator.NavigationItem.Callback getEditEmailCallback()
	{
		return new NavigationDecorator.NavigationItem.Callback()
		{
			// Starts the settings screen and returns false to NavigationDecorator.
			public boolean beforeStartNavigation()
			{
				Intent createIntent = IntentFactory.getInstance()
						.createIntent(getApplicationContext(), IntentFactory.SETTINGS_SCREEN);
				startActivity(createIntent);
				return false;
			}
		};
	}
}
