/*
 * Builds the placeholder-to-value map for one picture in a photo export template. Text is
 * XML-escaped, and optional parts, the comment and the coordinate, become whole elements or empty
 * strings. The nested location block is rendered into a byte buffer and decoded into a string
 * value. Subclasses decide the small and large image URLs.
 */
package com.fenlatro.mobile.tripjournal.exporter;

import android.content.Context;

import com.fenlatro.mobile.tripjournal.common.DateFormatUtils;
import com.fenlatro.mobile.tripjournal.common.EncodingUtils;
import com.fenlatro.mobile.tripjournal.common.MeasurementsUtil;
import com.fenlatro.mobile.tripjournal.emailexport.kmzexport.kmz.ExportException;
import com.fenlatro.mobile.tripjournal.facebook.exportxml.FacebookXmlLocationTemplateFiller;
import com.fenlatro.mobile.tripjournal.model.LocationData;
import com.fenlatro.mobile.tripjournal.model.Picture;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;

public abstract class ExportXmlPhotoTemplateFiller extends TemplateFiller<Picture> {

	protected static final String NAME = "{{__NAME__}}";
	protected static final String COMMENT = "{{__COMMENT__}}";
	protected static final String LARGE_SRC_URL = "{{__LARGE_SRC_URL__}}";
	protected static final String SMALL_SRC_URL = "{{__SMALL_SRC_URL__}}";
	

	protected static final String DATE_TAKEN = "{{__DATE_TAKEN__}}";
	protected static final String COORDINATE = "{{__COORDINATE__}}";

	protected static final String COORDINATE_START_TAG = "<coordinate>";
	protected static final String COORDINATE_END_TAG = "</coordinate>";

	protected static final String COMMENT_START_TAG = "<comment>";
	protected static final String COMMENT_END_TAG = "</comment>";
	
	protected static final String LOCATION = "{{__LOCATION__}}";

	public ExportXmlPhotoTemplateFiller(Context context) {
		super(context);
	}

	@Override
	public Map<String, String> getValues(Picture picture) throws ExportException {
		final Map<String, String> result = new HashMap<String, String>();
		
		result.put(NAME,
				StringEscapeUtils.escapeXml(picture.getName()));
		
		// A null comment gives an empty string, which drops the comment element. A non-null but
		// empty comment still yields empty comment tags.
		result.put(COMMENT,
				(picture.getComment() != null) ? COMMENT_START_TAG
						+ StringEscapeUtils.escapeXml(picture.getComment())
						+ COMMENT_END_TAG : "");
		
		// Index 0 is read as the small URL and index 1 as the large URL.
		String[] urlForResource = getPhotoUrls(picture);
		// Both URLs must be non-null and non-empty; otherwise neither URL key is put into the map.
		// The "".equals checks cannot throw on null, so the order of the tests does not matter.
		if(!"".equals(urlForResource[0]) && urlForResource[0]!= null && !"".equals(urlForResource[1]) && urlForResource[1]!= null)
		{
			result.put(SMALL_SRC_URL, urlForResource[0]);
			result.put(LARGE_SRC_URL, urlForResource[1]);
		}
		
		result.put(DATE_TAKEN, DateFormatUtils.formatFacebookExportDateTime(context,
				picture.getCreated()));

		LocationData locationData = picture.getLocation();
		if (locationData != null) {
			String latitude = MeasurementsUtil.formatFacebookXmlCoordinate(locationData
					.getLatitude());
			String longitude = MeasurementsUtil.formatFacebookXmlCoordinate(locationData
					.getLongitude());
			String altitude = MeasurementsUtil.getLocationAltitude(locationData);
			// getCreated must be non-null whenever a location exists, because its millisecond time
			// becomes the fourth coordinate field.
			long timestampMilliseconds = picture.getCreated().getTime();

			// Longitude comes before latitude, then altitude and the timestamp in milliseconds,
			// all comma-separated inside one coordinate element.
			result.put(COORDINATE, COORDINATE_START_TAG + longitude + ","
					+ latitude + "," + altitude + "," + timestampMilliseconds
					+ COORDINATE_END_TAG);
		} else {
			result.put(COORDINATE, "");
		}

		// The 8192-byte size is only the starting capacity; the buffer grows if the location block
		// is larger.
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream(8192);

		FacebookXmlLocationTemplateFiller locationFiller = new FacebookXmlLocationTemplateFiller(
				context);
		locationFiller.fillValues(outputStream, picture, DUMMY_PROGRESS);
		result.put(LOCATION, EncodingUtils.decode(outputStream.toByteArray()));

		return result;
	}
	
	protected abstract String[] getPhotoUrls(Picture picture);

	@Override
	protected String[] getPlaceHolderNames() {
		return new String[] { NAME, COMMENT, LARGE_SRC_URL, SMALL_SRC_URL, DATE_TAKEN,
				COORDINATE, LOCATION };
	}

	@Override
	protected String getTemplateName() {
		return "facebook/FacebookXmlPhotoTemplate.xml";
	}

}
