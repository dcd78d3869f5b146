// Stand-in for flickrapi's uploader.UploadMetaData: what is sent with an upload (see REST).
package com.aetrion.flickr.uploader;

/**
 * The title, description, content type and visibility of an upload.
 */
public class UploadMetaData {

    String title;
    String description;
    String contentType;
    boolean publicFlag;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setPublicFlag(boolean publicFlag) {
        this.publicFlag = publicFlag;
    }
}
