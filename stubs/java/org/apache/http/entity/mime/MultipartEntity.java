/*
 * Stand-in for httpmime's MultipartEntity (org.apache.http.entity.mime): an HTTP entity made of
 * named parts. No served httpmime has the MultipartEntity(String) that YoutubeClient calls; only
 * the members the project calls.
 */
package org.apache.http.entity.mime;

import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.mime.content.ContentBody;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A multipart entity of the given type (multipart/form-data by default), each part with a
 * Content-Disposition naming it (and its file) and its Content-Type.
 */
public class MultipartEntity extends AbstractHttpEntity {

    private final String boundary = "----TripJournalBoundary" + System.nanoTime();

    private final List<String> names = new ArrayList<String>();

    private final List<ContentBody> bodies = new ArrayList<ContentBody>();

    public MultipartEntity(String multipartType) {
        setContentType(multipartType + "; boundary=" + boundary);
        setChunked(true);
    }

    public MultipartEntity() {
        this("multipart/form-data");
    }

    /**
     * Adds a part under the given name.
     */
    public void addPart(String name, ContentBody body) {
        names.add(name);
        bodies.add(body);
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public long getContentLength() {
        return -1;
    }

    @Override
    public InputStream getContent() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeTo(out);
        return new ByteArrayInputStream(out.toByteArray());
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        for (int i = 0; i < bodies.size(); i++) {
            ContentBody body = bodies.get(i);
            String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + names.get(i) + "\""
                    + (body.getFilename() != null ? "; filename=\"" + body.getFilename() + "\"" : "")
                    + "\r\nContent-Type: " + body.getMimeType() + "\r\n\r\n";
            out.write(head.getBytes("UTF-8"));
            body.writeTo(out);
            out.write("\r\n".getBytes("UTF-8"));
        }
        out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
        out.flush();
    }

    @Override
    public boolean isStreaming() {
        return false;
    }
}
