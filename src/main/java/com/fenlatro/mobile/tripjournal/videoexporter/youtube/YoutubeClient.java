/*
 * Talks to YouTube's HTTP upload API through the Apache HTTP client. getAuthenticationToken posts
 * form-encoded credentials to the client-login endpoint and cuts the token out of the plain-text
 * reply. uploadVideo reads the stored token from AccountStorage and sends a multipart/related
 * request holding an Atom XML metadata entry and the video file. It then turns the video id in the
 * response into a watch URL. One DefaultHttpClient instance serves all requests. uploadVideo shuts
 * down its connection manager after each attempt, and endHttpConnection shuts it down and drops
 * the client.
 */
package com.fenlatro.mobile.tripjournal.videoexporter.youtube;

import android.content.Context;
import android.widget.Toast;

import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.exporter.Account;
import com.fenlatro.mobile.tripjournal.exporter.AccountStorage;
import com.fenlatro.mobile.tripjournal.exporter.AuthenticationException;
import com.fenlatro.mobile.tripjournal.exporter.ExportType;
import com.fenlatro.mobile.tripjournal.model.Picture;
import com.fenlatro.mobile.tripjournal.videoexporter.VideoUploadClient;
import com.fenlatro.mobile.tripjournallite.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.james.mime4j.codec.EncoderUtil;

public class YoutubeClient implements VideoUploadClient {
	private final static String YOUTUBE_AUTHENTICATION_REQUEST_URL = "https://www.google.com/youtube/accounts/ClientLogin";

	/**
	 * The {0} and {1} placeholders receive the URL-encoded email and password through
	 * MessageFormat.
	 */
	private final static String YOUTUBE_ACCOUNT_INFO = "accountType=HOSTED_OR_GOOGLE&Email={0}&Passwd={1}&service=youtube&source=TestApp";

	private final static String YOUTUBE_UPLOAD_URL = "https://uploads.gdata.youtube.com/feeds/api/users/default/uploads";

	/**
	 * {0} receives the video id parsed from the upload response.
	 */
	private final static String YOUTUBE_VIDEO_URL = "http://www.youtube.com/watch?v={0}";
	
	private static final String TRIP_JOURNAL_KEYWORD = "Trip Journal";

	/**
	 * Together with XML_NS, XML_ATOM and ENTRY_END, these fragments wrap the metadata that
	 * constructUploadXml builds; the media and yt prefixes are declared in XML_ATOM.
	 */
	private static String MEDIA_GROUP_START = "<media:group>";

	private static String MEDIA_GROUP_END = "</media:group>";

	private final static String XML_NS = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	private final static String XML_ATOM = "<entry xmlns=\"http://www.w3.org/2005/Atom\" xmlns:media=\"http://search.yahoo.com/mrss/\" xmlns:yt=\"http://gdata.youtube.com/schemas/2007\">";
	private final static String ENTRY_END = "</entry>";
	
	private final static String YOUTUBE_USER = "YouTubeUser";

	private HttpClient httpClient = new DefaultHttpClient();

	/**
	 * Added to every upload's keywords, after the video name and the app keyword.
	 */
	private String[] youtubeTags = new String[] { "iPhone", "Android", "travel", "GPS", "fenlaTro", "App", "mobile" };

	private static final int RESULT_CODE_OK = 200;

	private static final String TAG = "YoutubeUploadClient";

	public String getAuthenticationToken(final String username, final String password) throws Exception {
		HttpPost post = new HttpPost(YOUTUBE_AUTHENTICATION_REQUEST_URL);
		post.setHeader("Content-Type", "application/x-www-form-urlencoded");

		String requestString = MessageFormat.format(YOUTUBE_ACCOUNT_INFO, encodeFormValue(username), encodeFormValue(password));

		StringEntity stringEntity = new StringEntity(requestString);
		post.setEntity(stringEntity);

		HttpResponse httpResponse = httpClient.execute(post);

		LoggingUtil.d(TAG, "status code: " + httpResponse.getStatusLine().getStatusCode());
		
		// Any status other than 200 is reported as invalid credentials, and the body is not read.
		if (httpResponse.getStatusLine().getStatusCode() != RESULT_CODE_OK) {
			throw new AuthenticationException("Invalid credentials. Please try again.");
		}

		String response = convertStreamToString(httpResponse.getEntity().getContent());

		// The token is the text from index 5 up to the character just before "YouTubeUser". For
		// the body "Auth=abc\nYouTubeUser=x\n", indexOf gives 9 and substring(5, 8) yields "abc".
		// If the marker is absent, the end index is negative and substring throws.
		return response.substring(5, response.indexOf(YOUTUBE_USER) - 1);
	}

	// Form values must be URL-encoded so characters like '&' or '+' don't corrupt the request
	private static String encodeFormValue(String value) throws UnsupportedEncodingException {
		return value != null ? URLEncoder.encode(value, "UTF-8") : null;
	}

	/**
	 * Every upload carries the fixed host, GData version 2, the developer key, and a Slug holding
	 * the file name. The token is written as a GoogleLogin auth header parameter by mime4j's
	 * EncoderUtil.
	 */
	private void setHeaders(HttpPost httpPost, String authToken, String videoName, String developerKey) {
		httpPost.setHeader("Host", "uploads.gdata.youtube.com");
		httpPost.setHeader("Authorization", EncoderUtil.encodeHeaderParameter("GoogleLogin auth", authToken));
		httpPost.setHeader("GData-Version", "2");
		httpPost.setHeader("X-GData-Key", "key=\"" + developerKey + "\"");
		httpPost.setHeader("Slug", videoName);
	}

	private String addCategory() {
		return "<media:category scheme=\"http://gdata.youtube.com/schemas/2007/categories.cat\">Travel</media:category>";
	}

	private String addTitle(String videoName) {
		String title = "<media:title type=\"text/plain\">" +videoName+ "</media:title>";
		return title;
	}

	private String addDescription(String description) {
		String descriptionString = "<media:description type=\"text/plain\">" + description + "</media:description>";
		return descriptionString;
	}

	/**
	 * Joins keywords with ", " by prefixing each one and then dropping the first two characters:
	 * ["a", "b"] gives ", a, b" and then "a, b". An empty list would make substring(2, 0) throw,
	 * but constructUploadXml always passes nine entries.
	 */
	private String addKeywords(List<String> keywords) {
		String keywordsString = "";
		for (String keyword : keywords) {
			keywordsString += ", " + keyword;
		}
		keywordsString = keywordsString.substring(2, keywordsString.length());
		keywordsString = "<media:keywords type=\"text/plain\">" + keywordsString + "</media:keywords>";
		return keywordsString;
	}

    @Override
    public String uploadVideo(Context context, Picture video, boolean isPublic, final String videoPath, final String albumUrl)
            throws Exception {
        // A null path or a file missing from storage skips the upload, shows a toast and returns
        // null.
        File videoFile = null;
        if (videoPath != null) {
            videoFile = new File(videoPath);
        }
        String uploadedVideoUrl = null;
        if (videoFile != null && videoFile.exists()) {
            final AccountStorage accountStorage = new AccountStorage(context);
            // The token is read from storage at each upload, so a login or logout between uploads
            // takes effect here.
            final Account youtubeAccount = accountStorage.getAccount(ExportType.YOUTUBE);
            HttpPost httpPost = new HttpPost(YOUTUBE_UPLOAD_URL);
            setHeaders(httpPost, youtubeAccount.getAuthenticationToken(), videoFile.getName(),
                    context.getString(R.string.Youtube_developer_key));
            try {
                MultipartEntity multipartEntity = new MultipartEntity("multipart/related");
                String videoName = video.getName();
                // Angle brackets are removed and the rest is XML-escaped before the name goes into
                // the metadata and the part name. The description gets the same treatment only
                // when present; a null description stays null, so constructUploadXml falls back to
                // the default text.
                videoName = videoName.replaceAll("<", "").replaceAll(">", "");
                String videoDesc = video.getComment();
                if (videoDesc != null) {
                    videoDesc = videoDesc.replaceAll("<", "").replaceAll(">", "");
                }
                StringBody innerEntity = new StringBody(
                        constructUploadXml(StringEscapeUtils.escapeXml(videoName), StringEscapeUtils.escapeXml(videoDesc), isPublic),
                        "application/atom+xml", Charset.forName("UTF-8"));
                multipartEntity.addPart(ATOM_XML, innerEntity);
                // The metadata part is added first and the file second; the file is always
                // declared as video/3gpp.
                FileBody fb = new FileBody(videoFile, "video/3gpp");
                multipartEntity.addPart(StringEscapeUtils.escapeXml(videoName), fb);
                httpPost.setEntity(multipartEntity);
                // With httpClient null (after endHttpConnection) the request is built but never
                // sent, and the method returns null.
                if (httpClient != null) {
                    HttpResponse res = httpClient.execute(httpPost);
                    int responseStatusCode = res.getStatusLine().getStatusCode();
                    String response = EntityUtils.toString(res.getEntity());
                    // Only 4xx and 5xx codes fail, with the validation error string. Any other
                    // status counts as success, and a body without a video id still yields null.
                    if (!isError(responseStatusCode)) {
                        String videoId = getUploadedVideoId(response);
                        if (videoId != null) {
                            uploadedVideoUrl = MessageFormat.format(YOUTUBE_VIDEO_URL, videoId);
                        }
                    } else {
                        throw new IllegalArgumentException(context.getString(R.string.Youtube_validation_error));
                    }
                }

            } catch (ClientProtocolException e) {
                LoggingUtil.e(TAG, "Protocol error", e);
                throw new IOException(e);
            } catch (IOException e) {
                LoggingUtil.e(TAG, "Upload error", e);
                throw new IOException(e);
            } finally {
                // Whenever a request was prepared, the connection manager is shut down afterwards,
                // whether the upload succeeded or failed.
                if (httpClient != null) {
                    httpClient.getConnectionManager().shutdown();
                }
            }
        } else {
            Toast.makeText(context, "The video does not exist on the SDCard.", Toast.LENGTH_LONG).show();
        }
        return uploadedVideoUrl;
    }

	private static final String ATOM_XML = "atomXml";

    /**
     * Three-digit codes starting with 4 or 5: 404 and 500 match, 200 and 302 do not.
     */
    private static final String ERROR_CODE_PATTERN = "[45]\\d\\d";

    private boolean isError(int responseCode) {
        Pattern pattern = Pattern.compile(ERROR_CODE_PATTERN);
        Matcher matcher = pattern.matcher(String.valueOf(responseCode));
        return matcher.matches();
    }

	/**
	 * Once the field is null, a later uploadVideo on this instance sends nothing.
	 */
	public void endHttpConnection() {
		if (httpClient != null) {
			httpClient.getConnectionManager().shutdown();
			httpClient = null;
			LoggingUtil.e(TAG, "Connection ended...");
		}
	}
	
    /**
     * Returns the first run of non-whitespace characters inside a yt:videoid element, or null when
     * none is found.
     */
    private String getUploadedVideoId(String str) {
        String reg = UPLOADED_VIDEO_ID_PATTERN;

        Pattern pattern = Pattern.compile(reg);
        Matcher matcher = pattern.matcher(str);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    private static final String UPLOADED_VIDEO_ID_PATTERN = "<yt:videoid>(\\S+)</yt:videoid>";

    /**
     * Builds the entry in a fixed order: XML declaration, Atom entry with namespaces, then a media
     * group holding the title, the description, the Travel category and the keywords. For
     * non-public videos a yt:private marker follows before the closing tags. The description is
     * the caller's text, a space and the default line, or the default line alone. The keywords are
     * the already escaped video name, the app keyword and the fixed tags.
     */
    private String constructUploadXml(String videoName, String videoDesc, boolean isPublic) {
        String contentPart = XML_NS + XML_ATOM + MEDIA_GROUP_START;
        String videoTitle = addTitle(videoName);
        String descriptionText;
        if (videoDesc != null) {
            descriptionText = videoDesc + " " + DEFAULT_VIDEO_DESCRIPTION;
        } else {
            descriptionText = DEFAULT_VIDEO_DESCRIPTION;
        }
        String description = addDescription(descriptionText);
        String category = addCategory();
        List<String> keywordsList = new ArrayList<String>();
        keywordsList.add(videoName);
        keywordsList.add(TRIP_JOURNAL_KEYWORD);
        List<String> tagsList = Arrays.asList(youtubeTags);
        keywordsList.addAll(tagsList);
        String keywords = addKeywords(keywordsList);
        String end = MEDIA_GROUP_END + ENTRY_END;
        String result = null;
        if (isPublic) {
            result = contentPart + videoTitle + description + category + keywords + end;
        } else {
            result = contentPart + videoTitle + description + category + keywords + addPrivacy() + end;
        }
        return result;
    }

    private String addPrivacy() {
        String privateData = "<yt:private/>";
        return privateData;
    }

    private static final String DEFAULT_VIDEO_DESCRIPTION = "Video shared with Trip Journal - http://www.trip-journal.com";

    /**
     * Reads the stream line by line and ends every line with "\n", whatever the original line
     * break. A read error is logged and the text read so far is returned; the stream is closed in
     * every case.
     */
    private static String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            LoggingUtil.e(TAG, "Error when reading the stream!", e);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                LoggingUtil.e(TAG, "Error when closing the stream!", e);
            }
        }
        return sb.toString();
    }
}
