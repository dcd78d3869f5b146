/*
 * Contract for sending one video with a privacy flag, description and trip name, returning a
 * string result.
 */
package com.fenlatro.mobile.tripjournal.videoexporter;

import android.content.Context;

import com.fenlatro.mobile.tripjournal.exporter.ItemUploadClient;
import com.fenlatro.mobile.tripjournal.model.Picture;

public interface VideoUploadClient extends ItemUploadClient {
    public String uploadVideo(Context context, Picture video, boolean isPublic, String description, String tripName) throws Exception;
}
