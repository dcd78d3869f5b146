/*
 * Stand-in for httpmime's StringBody (org.apache.http.entity.mime.content): a text as a part of
 * a MultipartEntity. Only the constructor the project calls.
 */
package org.apache.http.entity.mime.content;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * A text in the given charset.
 */
public class StringBody implements ContentBody {

    private final byte[] content;

    private final String mimeType;

    public StringBody(String text, String mimeType, Charset charset) {
        this.content = text.getBytes(charset);
        this.mimeType = mimeType + "; charset=" + charset.name();
    }

    @Override
    public String getMimeType() {
        return mimeType;
    }

    @Override
    public String getFilename() {
        return null;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        out.write(content);
    }
}
