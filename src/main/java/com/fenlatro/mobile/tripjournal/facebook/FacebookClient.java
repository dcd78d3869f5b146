package com.fenlatro.mobile.tripjournal.facebook;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.FacebookWebRequestor;
import com.facebook.android.Util;
import com.facebook.googlecode.andjax.http.HttpResponseRunnable;
import com.facebook.googlecode.statusinator.FacebookMethod;
import com.fenlatro.mobile.tripjournal.albumexporter.PhotoUploadClient;
import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.common.PhotoUtils;
import com.fenlatro.mobile.tripjournal.emailexport.kmzexport.kmz.ExportException;
import com.fenlatro.mobile.tripjournal.exporter.AccountStorage;
import com.fenlatro.mobile.tripjournal.exporter.AuthenticationException;
import com.fenlatro.mobile.tripjournal.exporter.ExportType;
import com.fenlatro.mobile.tripjournal.exporter.PictureContainer;
import com.fenlatro.mobile.tripjournal.facebook.exportxml.FacebookTripExporter;
import com.fenlatro.mobile.tripjournal.model.Picture;
import com.fenlatro.mobile.tripjournal.videoexporter.VideoUploadClient;
import com.fenlatro.mobile.tripjournallite.R;

import java.io.File;
import java.io.FileInputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * This client connects to the Facebook API in order to get some info. about the user albums
 * and in order to create new albums and upload pictures to them.
 *
 */
public class FacebookClient implements PhotoUploadClient, VideoUploadClient {

        /**
         * The responsible class tag.
         */
        private static final String TAG = "FacebookClient";
        /**
         * The base URL of the Facebook Graph API.
         */
        protected static String GRAPH_BASE_URL = "https://graph.facebook.com/";
        /**
         * the response code returned at successfull Facebook request
         */
        private static final int RESPONSE_CODE_OK = 0;
        /**
         * the response code returned at an XML format version request which is older then the one that Facebook needs.
         */
        private static final int INVALID_XML_VERSION_CODE = 7;
        /**
         * the response code returned when trying to upload an xml that exceeds the max size
         */
        private static final int XML_SIZE_EXCEEDED_ERROR_CODE = 6;
        /**
         * the response code returned when the maximum number of allowed documents is exceeded.
         */
        private static final int MAX_NR_XML_TRIPS_ERROR_CODE = 3;
        /**
         * the response code returned when the session key is invalid.
         */
        private static final int INVALID_SESSION_KEY_ERROR_CODE = 8;
        /**
         * the response code returned when the session key is no longer valid.
         */
        private static final int INVALID_SESSION_KEY_ERROR_CODE_2 = 102;

        private static final String ALBUM_NAME = "name";
        
        
        private static final String _ID = "id";

        private static final String LINK = "link";
        
        private static final String SRC_SMALL_URL = "picture";

        private static final String SRC_BIG_URL = "source";

        private static final String VISIBLE_TO_EVERYONE = "everyone";
        
        private static final String VISIBLE_TO_FRIENDS = "friends";

        /**
         * Video privacy uses these uppercase values, unlike the lowercase photo visibility values.
         */
        private static final String VIDEO_VISIBLE_TO_EVERYONE = "EVERYONE";
        private static final String DEFAULT_VIDEO_DESCRIPTION = "Video shared with Trip Journal - http://www.app-site.example";
        private static final String VIDEO_VISIBLE_TO_FRIENDS_OF_FRIENDS = "FRIENDS_OF_FRIENDS";

	/** The Facebook API client. */
	private Facebook mFacebook = new Facebook();
        /** The asyncronous loader. */
	private AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(mFacebook);
        /** The application context. */
        private Context context;
        
        /**
         * Create a new Facebook client.
         * 
         * @param context the application context.
         */
        public FacebookClient(final Context context) {
            this.context = context;
        }
        
        /**
         * Get the Facebook API client.
         * 
         * @return the Facebook API client.
         */
	public Facebook getFacebook() {
		return mFacebook;
	}
	
        /**
         * Set the Facebook API client.
         * 
         * @param mFacebook the Facebook API client.
         */
	public void setFacebook(final Facebook mFacebook) {
		// The async runner is not rebuilt here; it keeps the Facebook instance it was created
		// with.
		this.mFacebook = mFacebook;
	}
	
        /**
         * Get the asyncronous Facebook API loader.
         * 
         * @return the asyncronous Facebook API loader.
         */
	public AsyncFacebookRunner getmAsyncRunner() {
		return mAsyncRunner;
	}
	
        /**
         * Set the asyncronous Facebook API loader.
         * 
         * @param mAsyncRunner the asyncronous Facebook API loader.
         */
	public void setmAsyncRunner(final AsyncFacebookRunner mAsyncRunner) {
		this.mAsyncRunner = mAsyncRunner;
	}

        /**
         * Get the authentication token. It exists only if the user is logged in.
         * 
         * @param context the application context.
         * @return the existing token.
         */
        public String getAuthenticationToken(final Context context) {
                // Reads the stored account only; no server call is made.
                return new AccountStorage(context).getAccount(ExportType.FACEBOOK).getAuthenticationToken();	    
        }

        /**
         * Connects to Facebook and retrieves a list of maps with album names as keys. The first map contains
         * album names and album ids and the second map contains album names and album links. The list is empty
         * if the user is not logged in.
         *
         * @return a list of maps with album name-album id and album name - album link
         * @throws AuthenticationException in case that there was an error in extracting the album list from Facebook.
         */
	public List<Map<String, String>> getExistingAlbums() throws Exception {
                // The list stays empty when there is no stored token, or when "data" is blank or
                // not an array. Callers indexing 0 and 1 must allow for this.
                List<Map<String, String>> albumInfoList = new ArrayList<Map<String, String>>();
                
                try {
                    if (new AccountStorage(context).getAccount(ExportType.FACEBOOK).getAuthenticationToken() != null) {
                        String response =  mFacebook.request(context, "me/albums");

                        Log.d(TAG, "Get existing albums response: " + response.toString());

                        Map<String, String> albumNames = new HashMap<String, String>();
                        // Links keep the response order; the id map does not. Duplicate album
                        // names keep the last entry in both maps.
                        Map<String, String> links = new LinkedHashMap<String, String>();

                        // The "data" field is read back as text and parsed again, so it may hold
                        // either an array or an object.
                        String message = Util.parseJson(response).getString("data");

                        Object r = parseJSONResponse(message);
                        if (r instanceof JSONArray) {
                            JSONArray jsonArray = (JSONArray) r;

                            for (int i = 0; i < jsonArray.length(); i++) {
                                // A malformed album entry is logged and skipped. Because both puts
                                // follow all three reads, a partial entry never lands in only one
                                // map.
                                try {
                                    String albumName = jsonArray.getJSONObject(i).getString(ALBUM_NAME);
                                    String albumId = jsonArray.getJSONObject(i).getString(_ID);
                                    String linkToAlbum = jsonArray.getJSONObject(i).getString(LINK);
                                    linkToAlbum = linkToAlbum.replace("\\", "");

                                    albumNames.put(albumName, albumId);
                                    links.put(albumName, linkToAlbum);
                                } 
                                catch (JSONException jse) {
                                    LoggingUtil.e(TAG, "JSONException", jse);
                                }
                            }
                            albumInfoList.add(albumNames);
                            albumInfoList.add(links);
                        }
                    }

                    return albumInfoList;
                } catch (JSONException e) {
                    LoggingUtil.e(TAG, "JSON Error in response", e);
                    throw new AuthenticationException("Technical error occured when processing the server response.");
                } catch (FacebookError e) {
                    LoggingUtil.e(TAG, "JSON Error in response", e);
                    throw new AuthenticationException(context.getString(R.string.Invalid_session_key_Facebook));
                }
	}

	/**
	 * Returns a JSONArray or a JSONObject based on Json content.
	 * 
	 * @param data the response to parse
	 * 
	 * @return a JSONArray or a JSONObject depending on Json content. null if the string is null or empty
	 * @throws JSONException if the Json was invalid
	 */
	public static Object parseJSONResponse(final String data) throws JSONException {
	    // Null or blank input gives null. The "[" check runs on untrimmed text, so leading
	    // whitespace before an array sends it to the JSONObject branch.
	    return ((data == null) || (data.trim().length() == 0)) ? null : ((data.startsWith("[")) ? new JSONArray(data) : new JSONObject(data));
	}
	
        /**
         * Creates an album for the trip on Facebook.
         * Uses the Graph API.
         * 
         * @param name the name of the trip
         * @param isPublic the album visibility. Currently not used internally.
         * @param timeStamp the creation timestamp. Currently not used internally.
         * @return the album ID.
         * @throws Exception in case of error at creation.
         */
        @Override
        public String createAlbum(final String name, final long timeStamp, final boolean isPublic) throws Exception {

                // Only the name is sent; timeStamp and isPublic are not used.
                Bundle bundle = new Bundle();
                bundle.putString(ALBUM_NAME, name);     

                final String createAlbumResponseString = mFacebook.request(context, "me/albums", bundle);
                LoggingUtil.d(TAG, "create album: " + createAlbumResponseString);
                
                if (createAlbumResponseString != null) {
                    
			Object result = parseJSONResponse(createAlbumResponseString);

                        if (result instanceof JSONObject) {
                                JSONObject jObject = (JSONObject) result;

                                // A response carrying error_code is turned into an
                                // AuthenticationException that uses the server's error_msg.
                                if (jObject.has("error_code")) {
                                        String errorMessage = jObject.getString("error_msg");
                                        throw new AuthenticationException(errorMessage + ". Please log out and log in again.");
                                }

                                String aid = jObject.getString("id");
                                return aid;
                        }
                }
                // Returns an empty id when the response is null, blank or an array.
                return "";
        }

        /**
         * Get the album information. It is necessary to create the photo links.
         * 
         * @param albumId the id of the album retrieved at creation.
         * @return the link of the album.
         * @throws Exception if there is an error in retrieval.
         */
        public String getAlbumInfo(final String albumId) throws Exception { 
        	// Stays empty unless the response is an object; an object without a link throws
        	// JSONException.
        	String albumLink = "";     	

    			String response = mFacebook.request(context, albumId);
    			Object result = parseJSONResponse(response);

        		
    			if (result instanceof JSONObject) {
    				albumLink = ((JSONObject)result).getString(LINK);
    			}
    		
    		return albumLink;	    
		}

        /**
         * Uploads a photo to a specified album, which the application has access.
         * Uses the Graph API.
         *
         * @param context the application context.
         * @param photoContainer the photo container to upload.
         * @param aid the id of the album.
         * @param albumLink the link of the album.
         * @param isPublic the photo visibility. Currently not used internally.
         * @return the response containing information about the created photo at Facebook.
         * @throws Exception in case of error at upload.
         */
	@Override
        public String uploadPhoto(final Context context, final PictureContainer photoContainer,
                        final String aid, final String albumLink, final boolean isPublic) throws Exception {

                File file = PhotoUtils.getPhotoFile(context, photoContainer.getPicture().getFullSizeId());
                String authToken = new AccountStorage(context).getAccount(ExportType.FACEBOOK).getAuthenticationToken();

                String photoComment = photoContainer.getPicture().getComment();

                // The message is the picture comment, or its name when the comment is null,
                // URL-encoded as UTF-8: "Day 1" becomes "Day+1".
                String param = "access_token=" + authToken + "&message=" + URLEncoder.encode(
                                photoComment == null ? photoContainer.getPicture().getName() :
                                photoComment, "UTF-8");
                
                // Posts the file to the album's photos edge under the fixed upload name
                // "image.jpg".
                String photoUploadResponse = (new FacebookWebRequestor()).executePost(GRAPH_BASE_URL + aid + "/photos", param,
                                new FileInputStream(file), "image.jpg");		

                // get uploaded photo ID and create info about photo
                Object result = parseJSONResponse(photoUploadResponse);
                // Stays empty unless the response is an object.
                String photoId = "";

                if (result instanceof JSONObject) {
                        photoId = ((JSONObject) result).getString(_ID);
                }

                return getUploadedPhotoInformation(photoContainer, albumLink, photoId);
	}

        /**
         * Get the information about an uploaded photo.
         * @param photoContainer the uploaded photo container.
         * @param albumLink the link of the album.
         * @param photoId the id of the uploaded photo.
         * @return the album link, the small and the large picture URL separated by '#', or null.
         * @throws Exception in case of error at retrieval.
         */
	private String getUploadedPhotoInformation(final PictureContainer photoContainer,
	            final String albumLink, final String photoId) throws Exception {
	    // A second request is needed because the upload response carries only the photo id, not
	    // its image URLs.
	    String response = mFacebook.request(context, photoId);
		
		Object result = parseJSONResponse(response);
		String additionalInfo = null;

		if (result instanceof JSONObject) {
			JSONObject jObject = (JSONObject) result;

                        String smallUrl = jObject.getString(SRC_SMALL_URL);
                        String largeUrl = jObject.getString(SRC_BIG_URL);
		    // Format is album link, small URL and large URL joined by '#', e.g. "L#S#B".
		    additionalInfo = albumLink + "#" + smallUrl + "#" + largeUrl;	    
		}
		return additionalInfo;
	}
	
	/**
	 * Upload a video to Facebook.
	 * 
	 * @param context the application context.
	 * @param video the video to upload.
	 * @param isPublic true if the video is visible to everyone, false if it is visible to friends of friends.
	 * @param videoPath the path on the system where the video is stored.
	 * @param album the name of the Facebook album where to upload the video.
	 * @return the link to the video at Facebook.
	 */
	@Override
	public String uploadVideo(final Context context, final Picture video, final boolean isPublic, final String videoPath, final String album) throws Exception {		
		
		File file = null;
		LoggingUtil.i(TAG, "video id to upload: " + video.getId());
		
		// With no path, the file stays null and is passed on as is.
		if(videoPath != null) {
			 file = new File(videoPath);
		}

		String videoDescription = null;
		
		// A comment is placed above the default description on its own line; without a comment,
		// only the default is used.
		if(video.getComment() != null) {
			videoDescription = video.getComment() + "\n" + DEFAULT_VIDEO_DESCRIPTION; 
		}
		else {
			videoDescription = DEFAULT_VIDEO_DESCRIPTION;;
		}
		
		final String videoPrivacy = isPublic ? VIDEO_VISIBLE_TO_EVERYONE : VIDEO_VISIBLE_TO_FRIENDS_OF_FRIENDS;
		
		final String apiKey = context.getString(R.string.Facebook_export_api_key);
		final String secretKey = context.getString(R.string.Facebook_export_secret_key);
		// Video upload goes through a separate client built from the API key and secret resources,
		// not through the Graph token used for photos.
		com.facebook.googlecode.statusinator.Facebook fb = new com.facebook.googlecode.statusinator.Facebook(apiKey, secretKey);
		FacebookMethod uploadVideo = fb.uploadVideo(context, video.getName(), videoDescription, file, videoPrivacy, apiKey);				
		HttpResponse response = fb.executeVideoUpload(uploadVideo);		
		String videoUploadResponseString = HttpResponseRunnable.httpResponseToString(response);
        return extractResponseVideoUrl(videoUploadResponseString);       
	}

        
	private String extractResponseVideoUrl(final String uploadResponse) throws Exception {
		Object result = parseJSONResponse(uploadResponse);
        String videoUrl = "";
        
		if (result instanceof JSONObject) {
			JSONObject jObject = (JSONObject) result;

                        // Any error_code, whatever its value, is reported as an invalid session.
                        if (jObject.has("error_code")) {
                            throw new AuthenticationException(context.getString(R.string.Invalid_session_key_Facebook));
                        }
                        // Returns an empty link when the response is not an object.
                        videoUrl = jObject.getString(LINK);
            }
		
		return videoUrl;
	}
        
        /**
         * Posts an XML trip description to Facebook. If an error occurs than it
         * parses the error code from the response and returns a user friendly
         * error message.
         *
         * @param context the application context.
         * @param tripId the ID of the trip.
         * @param sessionKey the access token.
         * @param tripFile the XML file to upload.
         * @return the error message, empty if there was no error
         * @throws Exception in case of error at upload.
         */
        public String exportXml(final Context context, final int tripId, final String sessionKey, final File tripFile) throws Exception {
            String response = FacebookTripExporter.exportXml(context, tripId, sessionKey, tripFile);
            String[] respMessage = parseResponse(response);

            Integer error_code;
            String error_message = "";

            // The response has the form "code:text"; code "0" means success and yields an empty
            // message. A non-numeric code is treated as an invalid session.
            if (!String.valueOf(RESPONSE_CODE_OK).equals(respMessage[0])) {
                try {
                    error_code = Integer.parseInt(respMessage[0]);
                } catch (Exception e) {
                    LoggingUtil.e(TAG, "Your session is no longer valid. Please log out and log in again.", e);
                    throw new AuthenticationException(context.getString(R.string.Invalid_session_key_Facebook));
                }

                // Known codes get specific user messages; any other code gets the generic export
                // message.
                switch(error_code) {

                    case INVALID_XML_VERSION_CODE:
                        error_message = "Your current application version is older than the one from Facebook and it needs to be updated.";
                        break;
                    case MAX_NR_XML_TRIPS_ERROR_CODE:
                        error_message = "The maximum allowed number of trips on Facebook has been reached.";
                        break;
                    case XML_SIZE_EXCEEDED_ERROR_CODE:
                        error_message = "The size of the trip file exceeds the maximum allowed size on Facebook.";
                        break;
                    case INVALID_SESSION_KEY_ERROR_CODE:
                        error_message = "An error occurred when exporting the trip to Facebook. Please log out and log in again.";
                        break;
                    case INVALID_SESSION_KEY_ERROR_CODE_2:
                        error_message = "Your session is no longer valid. Please log out and log in again.";
                        break;
                    default:
                        error_message = "An error occurred when exporting the trip to Facebook.";
                        break;
                }
            }

            return error_message;
	}
	
	/**
	 * Create the xml trip file if the user is logged in.
	 * @param context the application context.
	 * @param id the ID of the trip.
	 * @param icon the export icon.
	 * @return the file containing the XML trip, or null if the user is not logged in.
	 * @throws ExportException in case of export error.
	 * @throws InterruptedException if the process is stopped.
	 */
        public File createXmlFile(final Context context, final int id, final Drawable icon) throws ExportException, InterruptedException {
		File file = null;
		// Without a stored token, no file is built and null is returned.
		if (getAuthenticationToken(context) != null) {
			file = FacebookTripExporter.createXmlFile(context, id);
		}
		return file;
    }

   
    private String[] parseResponse(final String response) throws ExportException {
    	String[] respMessage = null;
        try {
        	// Only the first two colon-separated parts are kept: "6:too:big" gives ["6", "too"]. A
        	// response with no colon, or a null response, throws inside the try and becomes
        	// ExportException.
        	String[] answer = response.split(":");
            respMessage = new String[] {answer[0], answer[1]};
        } catch (Exception e) {
            LoggingUtil.e(TAG, "The response could not be parsed.", e);
            throw new ExportException("An error occurred when exporting the trip to Facebook.", e);
        }

        return respMessage;

    }
}
