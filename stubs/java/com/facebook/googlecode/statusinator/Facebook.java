// Stand-in for the "statusinator" Facebook client that uploads videos: it posts the video to
// "me/videos" of the in-memory Facebook service (com.facebook.android.Facebook) with the access
// token stored in the app's FACEBOOK account.
package com.facebook.googlecode.statusinator;

import android.content.Context;

import com.facebook.android.FacebookWebRequestor;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLEncoder;

/**
 * A Facebook client made from the application's API key and secret.
 */
public class Facebook {

    public Facebook(String apiKey, String secretKey) {
    }

    /**
     * Prepares the upload of a video with its title, description and privacy
     * ("EVERYONE" or "FRIENDS_OF_FRIENDS").
     */
    public FacebookMethod uploadVideo(Context context, String title, String description, File file, String privacy,
            String apiKey) throws IOException {
        String token = context.getSharedPreferences("FACEBOOK_PREFERENCES_NAME", Context.MODE_PRIVATE)
                .getString("FACEBOOK_AUTHENTICATION_TOKEN", "");
        return new FacebookMethod("access_token=" + URLEncoder.encode(token, "UTF-8") + "&title="
                + URLEncoder.encode(title, "UTF-8") + "&description=" + URLEncoder.encode(description, "UTF-8")
                + "&privacy=" + privacy, file);
    }

    /**
     * Uploads the video.
     *
     * @return the reply: {"id":..,"link":"...?v=ID"} or {"error_code":..,"error_msg":..}
     */
    public HttpResponse executeVideoUpload(FacebookMethod method) throws IOException {
        if (method.file == null) {
            throw new FileNotFoundException("No video file");
        }
        String reply = new FacebookWebRequestor().executePost("https://graph.facebook.com/me/videos",
                method.parameters, new FileInputStream(method.file), method.file.getName());
        BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        response.setEntity(new StringEntity(reply, "UTF-8"));
        return response;
    }
}
