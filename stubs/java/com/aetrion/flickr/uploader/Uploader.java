// Stand-in for flickrapi's uploader.Uploader, with the members of the patched library the app was
// built with (upload with content type and file name, endConnection): stores photos and videos in
// the in-memory Flickr service (see REST).
package com.aetrion.flickr.uploader;

import com.aetrion.flickr.FlickrException;
import com.aetrion.flickr.REST;
import com.aetrion.flickr.RequestContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.SAXException;

/**
 * Uploads photos and videos.
 */
public class Uploader {

    private volatile boolean connectionEnded;

    /**
     * Uploads the stream as a photo or video (content type "1" is a video) of the signed-in user.
     *
     * @return the new photo's id
     * @throws IOException when the connection was ended during the upload
     * @throws FlickrException "4: Filesize was zero" for an empty stream
     */
    public String upload(InputStream data, UploadMetaData metaData, String contentType, String fileName)
            throws IOException, SAXException, FlickrException {
        connectionEnded = false;
        String owner = RequestContext.getRequestContext().getUserId();
        long size = 0;
        byte[] buffer = new byte[8192];
        int n;
        while ((n = data.read(buffer)) != -1) {
            if (connectionEnded) {
                throw new IOException("Connection closed");
            }
            size += n;
        }
        data.close();
        if (size == 0) {
            throw new FlickrException("4", "Filesize was zero");
        }
        Map<String, String> photo = new HashMap<String, String>();
        photo.put("owner", owner);
        photo.put("title", metaData.title);
        photo.put("description", metaData.description);
        photo.put("media", "1".equals(metaData.contentType) ? "video" : "photo");
        photo.put("is_public", metaData.publicFlag ? "1" : "0");
        photo.put("file_name", fileName);
        photo.put("mime_type", contentType);
        photo.put("size", String.valueOf(size));
        return REST.addPhoto(photo);
    }

    /**
     * Ends the connection: an upload under way fails.
     */
    public void endConnection() {
        connectionEnded = true;
    }
}
