/*
 * Stand-in for httpmime's ContentBody (org.apache.http.entity.mime.content): one part of a
 * MultipartEntity. Only what the project's code and MultipartEntity use.
 */
package org.apache.http.entity.mime.content;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The body of one part of a multipart entity.
 */
public interface ContentBody {

    /** The part's content type. */
    String getMimeType();

    /** The file name sent with the part, or null. */
    String getFilename();

    /** Writes the part's bytes. */
    void writeTo(OutputStream out) throws IOException;
}
