/*
 * Turns one TrackDescriptor into the placeholder values for the image bar template named by
 * getTemplateName. The base TemplateFiller drives the work through getPlaceHolderNames,
 * getTemplateName and getValues. PlacemarkDescriptionFiller uses it to render the left-hand bar
 * for a picture or video placemark.
 */
package com.fenlatro.mobile.tripjournal.emailexport.kmzexport.kmz;

import android.content.Context;

import com.fenlatro.mobile.tripjournal.exporter.TemplateFiller;

import java.util.HashMap;
import java.util.Map;

public class PicturesLeftImageBarFiller extends TemplateFiller<TrackDescriptor> {

	private static final String TITLE_HOLDER = "{{__TITLE__}}";
	private static final String COMMENT_HOLDER = "{{__COMMENT__}}";
	private static final String IMG_ID_HOLDER = "{{__IMG_ID__}}";
	private static final String MOVIE_URL_HOLDER = "{{__MOVIE_URL__}}";
	private static final String ORIENTATION_HOLDER = "{{__ORIENTATION__}}";

	/**
	 * Initializes a new instance of PicturesLeftImageBarFiller.
	 * 
	 * @param context
	 */
	public PicturesLeftImageBarFiller(Context context) {
		super(context);
	}

	@Override
	protected String[] getPlaceHolderNames() {
		// Comment and movie URL are listed here, but getValues adds them only when the descriptor
		// has them, so the map can hold as few as three entries.
		return new String[] { IMG_ID_HOLDER, ORIENTATION_HOLDER, COMMENT_HOLDER, MOVIE_URL_HOLDER, TITLE_HOLDER };
	}

	@Override
	protected String getTemplateName() {
		return "kml/PicturesLeftPageImageBar.xml";
	}

	@Override
	public Map<String, String> getValues(TrackDescriptor trackDescriptor) throws ExportException {
		Map<String, String> result = new HashMap<String, String>();

		result.put(ORIENTATION_HOLDER, trackDescriptor.pictureType.getStyle());

		result.put(TITLE_HOLDER, trackDescriptor.trackName);

		// A null comment adds no key at all, rather than an empty value.
		if (trackDescriptor.comment != null)
			result.put(COMMENT_HOLDER, trackDescriptor.comment);

		// The 1-based track index becomes the image id as text; for example, index 3 gives "3".
		result.put(IMG_ID_HOLDER, "" + trackDescriptor.trackIndex);

		if (trackDescriptor.movieURL != null) {
			result.put(MOVIE_URL_HOLDER, "" + trackDescriptor.movieURL);
		}

		return result;
	}
}
