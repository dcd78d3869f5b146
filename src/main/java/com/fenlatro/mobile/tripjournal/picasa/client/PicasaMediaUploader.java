package com.fenlatro.mobile.tripjournal.picasa.client;

import android.content.Context;
import android.util.Xml;

import com.fenlatro.mobile.tripjournal.common.TextInputValidator;
import com.fenlatro.mobile.tripjournal.exporter.PictureContainer;
import com.fenlatro.mobile.tripjournal.model.Picture;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;

import java.io.File;
import java.io.StringReader;
import java.net.URI;
import java.nio.charset.Charset;
import java.text.MessageFormat;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * Uploads photos and videos into a Picasa album over GData: a multipart/related POST of the Atom
 * entry (title and summary) and the media, signed with the GoogleLogin token.
 */
public class PicasaMediaUploader {

	private static final String ALBUM_FEED_URL = "http://picasaweb.google.com/data/feed/api/user/";

	private static final String ENTRY = "<entry xmlns=\"http://www.w3.org/2005/Atom\"><title>{0}</title><summary>{1}</summary>"
			+ "<category scheme=\"http://schemas.google.com/g/2005#kind\" term=\"http://schemas.google.com/photos/2007#photo\"/></entry>";

	/** The video upload under way, aborted by cancelVideoUpload. */
	private volatile HttpPost videoPost;

	/**
	 * Upload a photo into the user's album of that name.
	 *
	 * @return the photo's web link: the album URL, '#', the photo id
	 */
	public String uploadPhoto(final Context context, final PictureContainer pic, final String albumName, final String user,
			final String authToken) throws Exception {
		final Picture picture = pic.getPicture();
		return upload(new HttpPost(), albumName, user, authToken, picture,
				new InputStreamBody(pic.getPictureInputStream(), "image/jpeg", picture.getName() + ".jpg"));
	}

	/**
	 * Upload a video into the user's album named after the video's trip. Its visibility is the
	 * album's.
	 *
	 * @return the video's web link: the album URL, '#', the video id
	 */
	public String uploadVideo(final Picture video, final boolean isPublic, final String user, final String authToken,
			final String videoPath) throws Exception {
		final String albumName = TextInputValidator.replaceEntityNameSpecialChars(
				PersistenceClient.getDaoFactory().getTripDao().getTrip(video.getTripId()).getName());
		videoPost = new HttpPost();
		try {
			return upload(videoPost, albumName, user, authToken, video, new FileBody(new File(videoPath), "video/3gpp"));
		} finally {
			videoPost = null;
		}
	}

	/**
	 * Abort the video upload under way, if any.
	 */
	public void cancelVideoUpload() {
		final HttpPost post = videoPost;
		if (post != null) {
			post.abort();
		}
	}

	private String upload(final HttpPost post, final String albumName, final String user, final String authToken,
			final Picture item, final ContentBody media) throws Exception {
		post.setURI(new URI(ALBUM_FEED_URL + GDataClient.uriEncode(user) + "/album/"
				+ GDataClient.uriEncode(albumName)));
		post.setHeader("Authorization", "GoogleLogin auth=" + authToken);
		final String entry = MessageFormat.format(ENTRY, StringEscapeUtils.escapeXml(item.getName()),
				StringEscapeUtils.escapeXml(item.getComment() == null ? "" : item.getComment()));
		final MultipartEntity multipartEntity = new MultipartEntity("multipart/related");
		multipartEntity.addPart("entry", new StringBody(entry, "application/atom+xml", Charset.forName("UTF-8")));
		multipartEntity.addPart("media", media);
		post.setEntity(multipartEntity);
		final DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			final HttpResponse response = httpClient.execute(post);
			final int status = response.getStatusLine().getStatusCode();
			final String body = EntityUtils.toString(response.getEntity(), "UTF-8");
			if (status != HttpStatus.SC_OK && status != HttpStatus.SC_CREATED) {
				throw new GDataException("Received " + status + " status code: " + body, status);
			}
			return alternateLink(body);
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * @return the href of the entry's alternate link
	 */
	private static String alternateLink(final String entry) throws Exception {
		final XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(entry));
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG && "link".equals(parser.getName())
					&& "alternate".equals(parser.getAttributeValue(null, "rel"))) {
				return parser.getAttributeValue(null, "href");
			}
		}
		throw new GDataException("The upload reply holds no link.");
	}
}
