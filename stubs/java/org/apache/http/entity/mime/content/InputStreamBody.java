/*
 * Stand-in for httpmime's InputStreamBody (org.apache.http.entity.mime.content): the bytes of a
 * stream as a part of a MultipartEntity. Only the constructor the project calls.
 */
package org.apache.http.entity.mime.content;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The bytes of a stream sent under the given file name.
 */
public class InputStreamBody implements ContentBody {

    private final InputStream in;

    private final String mimeType;

    private final String filename;

    public InputStreamBody(InputStream in, String mimeType, String filename) {
        this.in = in;
        this.mimeType = mimeType;
        this.filename = filename;
    }

    @Override
    public String getMimeType() {
        return mimeType;
    }

    @Override
    public String getFilename() {
        return filename;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        IOUtils.copy(in, out);
    }
}
