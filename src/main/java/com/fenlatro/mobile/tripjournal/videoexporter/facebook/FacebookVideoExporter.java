package com.fenlatro.mobile.tripjournal.videoexporter.facebook;

import android.content.Context;

import com.fenlatro.mobile.tripjournal.common.CleanupUtils;
import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.exporter.AuthenticationException;
import com.fenlatro.mobile.tripjournal.exporter.ExportType;
import com.fenlatro.mobile.tripjournal.facebook.FacebookAuthenticationManager;
import com.fenlatro.mobile.tripjournal.facebook.FacebookClient;
import com.fenlatro.mobile.tripjournal.facebook.exportxml.FacebookExportContext;
import com.fenlatro.mobile.tripjournal.model.Picture;
import com.fenlatro.mobile.tripjournal.model.Trip;
import com.fenlatro.mobile.tripjournal.videoexporter.VideoExporter;
import com.fenlatro.mobile.tripjournallite.R;

import java.io.IOException;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

public class FacebookVideoExporter extends VideoExporter<FacebookClient, FacebookExportContext>{

    private static final String FACEBOOK_EXPORT_VIDEO_URL_PATTERN = "http://www.facebook.com/v/{0}";
    /**
     * The first group is greedy, so with several "?v=" the id is taken after the last one.
     */
    private static final String VIDEO_ID_PATTERN = "(.*)\\?v=(.*)"; 


    public FacebookVideoExporter() {
        super(new FacebookAuthenticationManager());
    }


    /**
     * Forms the Facebook Export Additional Info string 
     * by joining the Facebook video URL and the videoId with "|".
     * @param videoUrl The URL of the uploaded video.
     * @param context The application context.
     * @return The final formatted Additional Info String.
     */
    private String formFacebookExportAdditionalInfo(String videoUrl, Context context) throws AuthenticationException, IOException {
        final String videoId = extractVideoId(videoUrl);
        return MessageFormat.format(FACEBOOK_EXPORT_VIDEO_URL_PATTERN, videoId) + "|" + videoId;
    }


    /**
     * Gets the videoId as substring from the uploaded video's URL.
     * @param videoUrl The URL of the uploaded video.
     * @return The videoId.
     */
    private String extractVideoId(String videoUrl) {
        Pattern pattern = Pattern.compile(VIDEO_ID_PATTERN);
        Matcher matcher = pattern.matcher(videoUrl);
        if (matcher.matches()) {
            // matches() requires the whole URL to fit the pattern, not just a part of it.
            return matcher.group(2);
        } else {
            return "";
        }
    }
    

    @Override
    public void forceInterruption() {
        // Unlike the Flickr exporter, this cancels no upload in progress; only the base
        // interruption runs.
        super.forceInterruption();
    }


    @Override
    protected void prepareExport(Context context, Trip trip, FacebookExportContext exportContext) throws Exception {
        // Nothing to prepare.
    }

    @Override
    protected ExportType getExportType() {
        return ExportType.FACEBOOK;
    }


    @Override
    protected String upload(Context context, Picture video, FacebookExportContext exportContext) throws Exception {
        // The field is assigned only after formatting succeeds; on any failure it keeps its
        // previous value, which is what gets returned.
        try {
          //Upload the video
            String videoUrl = uploadClient.uploadVideo(context, video, exportContext.isPublic(), videoPath, null);
            // .. and formulate the additional info and store it in the next field.
            this.videoUrl = formFacebookExportAdditionalInfo(videoUrl, context);
        } catch (JSONException e) {
            // A JSON error is reported and halts the export, like every other failure below.
            handleException(context, video, context.getString(R.string.Facebook_video_upload_error_message));
            LoggingUtil.e("VideoExporter", "JSON parsing errror", e);
            stopIt = true;
        } catch (AuthenticationException e) {
            handleException(context, video, e.getMessage());
            stopIt = true;
        }  catch (UnknownHostException e) {
            LoggingUtil.e("VideoExporter", "UnknownHostException", e);
            final String errorMessage = context.getString(R.string.Internet_connection_problem);
            handleException(context, video, errorMessage);
            stopIt = true;
        } catch(IOException e) {
          LoggingUtil.e("VideoExporter", "IOException", e);
          final String errorMessage = "Technical error while uploading the video.";
          handleException(context, video, errorMessage);
          stopIt = true;
        } catch (Exception e) {
            handleException(context, video, e);
            stopIt = true;
        } catch (OutOfMemoryError e) {
            LoggingUtil.e("VideoExporter", "OOM", e);
            final String errorMessage = "Technical error occurred while uploading the video.";
            handleException(context, video, errorMessage);
            stopIt = true;
        } catch (Throwable t) {
            handleException(context, video, t);
            stopIt = true;
        } finally {
            // Runs on every path, including after an error has been handled.
            doCleanup();
            CleanupUtils.releaseMemory();
        }
        
        // Success is reported only if the exporter is still running after the upload and cleanup.
        if (isRunning()) {
            notifySuccess();
        }
        return videoUrl;
    }
}
