/*
 * Wraps the Picasa Web Albums GData API for one user: it checks whether an album exists, creates
 * albums by posting Atom XML built from the constants below, lists photo titles through
 * PhotoParser, and hands photo and video uploads to PicasaMediaUploader. The constructor stores
 * the token and user and builds a GDataClient with that token, and every request below shares
 * these public fields. User and album names are URI-encoded into feed or entry URLs.
 */
package com.fenlatro.mobile.tripjournal.picasa.client;

import android.content.Context;

import com.fenlatro.mobile.tripjournal.albumexporter.PhotoUploadClient;
import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.common.TextInputValidator;
import com.fenlatro.mobile.tripjournal.exporter.PictureContainer;
import com.fenlatro.mobile.tripjournal.model.Picture;
import com.fenlatro.mobile.tripjournal.picasa.client.parser.PhotoParser;
import com.fenlatro.mobile.tripjournal.videoexporter.VideoUploadClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.http.HttpStatus;
import org.xmlpull.v1.XmlPullParserException;

public class PicasaClient implements PhotoUploadClient, VideoUploadClient {

	/**
	 * The feed base is used to list an album's photos and to post new albums, and the entry base
	 * below is used to look up a single album.
	 */
	public final static String PICASA_URL = "http://picasaweb.google.com/data/feed/api/user/";
	private final static String PICASA_ENTRY_URL = "http://picasaweb.google.com/data/entry/api/user/";
	public static final String TAG = "PicasaClient";

	public GDataClient gDataClient;
	public String authToken;
	public String user;
	/**
	 * It is created with the field, so cancelVideoUpload's null check only matters if this public
	 * field is reassigned.
	 */
	public PicasaMediaUploader upload = new PicasaMediaUploader();

	/**
	 * createAlbum joins these pieces in order: title, access value, timestamp. The result is one
	 * album entry with empty summary, location and keywords.
	 */
	public static final String NEW_ALBUM_ENTRY_BEFORE_TITLE = "<entry xmlns='http://www.w3.org/2005/Atom' xmlns:media='http://search.yahoo.com/mrss/' xmlns:gphoto='http://schemas.google.com/photos/2007'><title type='text'>";
	public static final String NEW_ALBUM_ENTRY_AFTER_TITLE = "</title><summary type='text'></summary><gphoto:location></gphoto:location>";
	public static final String GPHOTO_ACCESS_ENTRY_BEFORE = "<gphoto:access>";
	public static final String GPHOTO_ACCESS_ENTRY_AFTER = "</gphoto:access>";
	public static final String NEW_ALBUM_ENTRY_BEFORE_TIMESTAMP = "<gphoto:timestamp>";
	public static final String NEW_ALBUM_ENTRY_AFTER_TIMESTAMP = "</gphoto:timestamp><media:group><media:keywords></media:keywords></media:group><category scheme='http://schemas.google.com/g/2005#kind' term='http://schemas.google.com/photos/2007#album'></category></entry>";

	public PicasaClient(String authenticationToken, String user) {
		super();
		this.user = user;
		this.authToken = authenticationToken;
		gDataClient = new GDataClient(authToken);
	}

	/**
	 * Returns true when the album entry URL can be fetched, without reading the body. Returns
	 * false on HTTP 404, and wraps any other GData failure in a new exception for the caller.
	 */
	public boolean existsAlbum(String albumName) {
		InputStream stream = null;
		try {
			stream = gDataClient.getFeedAsStream(PICASA_ENTRY_URL
					+ GDataClient.uriEncode(user) + "/album/"
					+ GDataClient.uriEncode(albumName));
			// Returning from the try still runs the finally block, so the stream is closed on
			// success.
			return true;
		} catch (GDataException e) {
			// Only a not-found status counts as a missing album; auth or server errors must not be
			// read as missing.
			if (e.getStatusCode() == HttpStatus.SC_NOT_FOUND) {
				return false;
			} else {
				throw new GDataException(e.getMessage(), e);
			}
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					LoggingUtil.e(TAG, e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * The album name goes through TextInputValidator.replaceEntityNameSpecialChars before the
	 * uploader uses it together with this client's user and token.
	 */
	public String uploadPhoto(Context context, PictureContainer pic,
			String albumName, String albumLink, boolean publicVisibility)
			throws Exception {
		return upload.uploadPhoto(context, pic,
				TextInputValidator.replaceEntityNameSpecialChars(albumName),
				user, authToken);
	}

	/**
	 * Builds the album entry and posts it to the user's feed. The name is XML-escaped, so "A & B"
	 * is sent as "A &amp; B". dateToShow is written as a raw number into gphoto:timestamp. The
	 * response is closed unread and the method returns null.
	 */
	public String createAlbum(String albumName, long dateToShow,
			boolean publicVisibility) {
		String visibility = "public";
		if (!publicVisibility) {
			visibility = "private";
		}
		String data = NEW_ALBUM_ENTRY_BEFORE_TITLE + StringEscapeUtils.escapeXml(albumName)
				+ NEW_ALBUM_ENTRY_AFTER_TITLE + GPHOTO_ACCESS_ENTRY_BEFORE
				+ visibility + GPHOTO_ACCESS_ENTRY_AFTER
				+ NEW_ALBUM_ENTRY_BEFORE_TIMESTAMP + dateToShow
				+ NEW_ALBUM_ENTRY_AFTER_TIMESTAMP;
		InputStream inputStream = gDataClient.postRequest(PICASA_URL
				+ GDataClient.uriEncode(user), data);
		try {
			inputStream.close();
		} catch (IOException e) {
			LoggingUtil.e(TAG, e.getMessage(), e);
		}
		// The caller gets no album id or link back from this method.
		return null;
	}

	/**
	 * Returns the entry titles of the named album's feed, or null when reading or parsing fails.
	 */
	public ArrayList<String> getPhotosNames(String albumName) {
		InputStream inputStream;
		try {
			// All spaces are removed from the album name before encoding, so "Summer Trip" is
			// requested as "SummerTrip".
			inputStream = gDataClient.getFeedAsStream(PICASA_URL
					+ GDataClient.uriEncode(user) + "/album/"
					+ GDataClient.uriEncode(albumName.replace(" ", "")));
			PhotoParser parser = new PhotoParser();
			try {
				return parser.getPhotoNames(inputStream);
			} finally {
				// Closing in finally releases the connection even when parsing throws. That
				// exception then reaches the catches below.
				inputStream.close();
			}
		} catch (IOException e) {
			LoggingUtil.e(TAG, e.getMessage(), e);
		} catch (XmlPullParserException e) {
			LoggingUtil.e(TAG, e.getMessage(), e);
		}
		return null;
	}

	public String uploadVideo(Context context, Picture video,
			boolean publicVisibility, String videoPath, String album)
			throws Exception {
		// Passes the video, visibility, credentials and file path to the shared uploader.
		return upload.uploadVideo(video, publicVisibility, user, authToken,
				videoPath);
	}

	/**
	 * Delegates to the same uploader instance that uploadVideo uses, so it reaches the upload
	 * started through this client.
	 */
	public void cancelVideoUpload() {
		if (upload != null) {
			upload.cancelVideoUpload();
		}
	}

}
