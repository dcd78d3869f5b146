/*
 * Maps a video picture to the placeholder values of the Facebook XML video template. The video id
 * and URL come from the stored Facebook export record of the video. Name and comment are
 * XML-escaped, and the coordinate is built from the picture's location. The location fragment is
 * made by running FacebookXmlLocationTemplateFiller on the same picture and inserting its decoded
 * output, so that filler's lookups run for each video.
 */
package com.fenlatro.mobile.tripjournal.facebook.exportxml;

import android.content.Context;

import com.fenlatro.mobile.tripjournal.common.DateFormatUtils;
import com.fenlatro.mobile.tripjournal.common.EncodingUtils;
import com.fenlatro.mobile.tripjournal.common.MeasurementsUtil;
import com.fenlatro.mobile.tripjournal.emailexport.kmzexport.kmz.ExportException;
import com.fenlatro.mobile.tripjournal.exporter.AccountStorage;
import com.fenlatro.mobile.tripjournal.exporter.ExportType;
import com.fenlatro.mobile.tripjournal.exporter.TemplateFiller;
import com.fenlatro.mobile.tripjournal.model.LocationData;
import com.fenlatro.mobile.tripjournal.model.MediaExport;
import com.fenlatro.mobile.tripjournal.model.Picture;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;

public class FacebookXmlVideoTemplateFiller extends TemplateFiller<Picture> {

	private static final String VID = "{{__VID__}}";
	private static final String NAME = "{{__NAME__}}";
	private static final String COMMENT = "{{__COMMENT__}}";
	private static final String COMMENT_START_TAG = "<comment>";
	private static final String COMMENT_END_TAG = "</comment>";
	private static final String URL = "{{__URL__}}";
	private static final String DATE_TAKEN = "{{__DATE_TAKEN__}}";
	private static final String LOCATION = "{{__LOCATION__}}";
	private static final String COORDINATE = "{{__COORDINATE__}}";
	private static final String COORDINATE_START_TAG = "<coordinate>";
	private static final String COORDINATE_END_TAG = "</coordinate>";

	public FacebookXmlVideoTemplateFiller(Context context) {
		super(context);
	}

	@Override
	protected String[] getPlaceHolderNames() {
		return new String[] { VID, NAME, COMMENT, URL, DATE_TAKEN, COORDINATE, LOCATION };
	}

	@Override
	protected String getTemplateName() {
		return "facebook/FacebookXmlVideoTemplate.xml";
	}

	@Override
	public Map<String, String> getValues(Picture video) throws ExportException {
		Map<String, String> values = new HashMap<String, String>();

		String[] videoInfo = getVideoInfo(video);
		
		// Index 1 of the video info is the video id and index 0 is the URL, matching the order of
		// the split parts in getVideoInfo.
		values.put(VID, videoInfo[1]);
		values.put(NAME, StringEscapeUtils.escapeXml(video.getName()));
		// The comment element is written only when a comment exists; a null comment leaves the
		// placeholder empty.
		values.put(COMMENT, video.getComment() != null ? (COMMENT_START_TAG + StringEscapeUtils.escapeXml(video.getComment())  + COMMENT_END_TAG) : "");
		values.put(URL, videoInfo[0]);
		values.put(DATE_TAKEN, DateFormatUtils.formatFacebookExportDateTime(context, video.getCreated()));
		
		LocationData loc = video.getLocation();
		if (loc != null){
			String lat = MeasurementsUtil.formatFacebookXmlCoordinate(loc.getLatitude());
			String lon = MeasurementsUtil.formatFacebookXmlCoordinate(loc.getLongitude());
			String alt = MeasurementsUtil.getLocationAltitude(loc);
			long time = video.getCreated().getTime();
			// The order is longitude, latitude, altitude, then creation time in milliseconds, the
			// same order used for route points.
			values.put(COORDINATE, COORDINATE_START_TAG + lon + "," + lat + "," + alt + "," + time + COORDINATE_END_TAG);
		} else {
			values.put(COORDINATE, "");
		}
		
		// The location filler writes into a memory buffer. Its bytes are decoded to a string and
		// inserted as the LOCATION value without escaping, since that value is already XML.
		// Passing the picture to a Track-typed filler requires Picture to be a Track.
		ByteArrayOutputStream bs = new ByteArrayOutputStream(8192);
		FacebookXmlLocationTemplateFiller locationFiller = new FacebookXmlLocationTemplateFiller(context);
		locationFiller.fillValues(bs, video, TemplateFiller.DUMMY_PROGRESS);
		values.put(LOCATION, EncodingUtils.decode(bs.toByteArray()));
		
		return values;
	}

	/**
	 * Looks up the video's Facebook export record with the same key as the photo lookup but with
	 * the kind "VIDEO". Its additional information is split on '|' into URL and video id. With no
	 * record, both values are empty strings.
	 */
	private String[] getVideoInfo(Picture video) {
		String [] urls = new String[2];
		MediaExport export = PersistenceClient.getDaoFactory().getMediaExportDao()
			.getMediaExport(video.getTripId(), video.getId(), 
					ExportType.FACEBOOK, new AccountStorage(context).getAccount(ExportType.FACEBOOK).getUserName(), 
					video.getWaypointId(), "VIDEO");
		if (export != null){
			// Splitting "url|id" gives parts[0] = url and parts[1] = id.
			String[] parts = export.getAdditionalInformation().split("\\|");
			urls[0] = parts[0];
			urls[1] = parts[1];
		} else {
			urls[0] = "";
			urls[1] = "";
		}
		return urls;
	}

}
