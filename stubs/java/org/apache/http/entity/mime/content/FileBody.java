/*
 * Stand-in for httpmime's FileBody (org.apache.http.entity.mime.content): a file as a part of a
 * MultipartEntity. Only the constructors the project calls.
 */
package org.apache.http.entity.mime.content;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A file sent under its own name.
 */
public class FileBody implements ContentBody {

    private final File file;

    private final String mimeType;

    public FileBody(File file, String mimeType) {
        this.file = file;
        this.mimeType = mimeType;
    }

    public FileBody(File file) {
        this(file, "application/octet-stream");
    }

    @Override
    public String getMimeType() {
        return mimeType;
    }

    @Override
    public String getFilename() {
        return file.getName();
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        FileUtils.copyFile(file, out);
    }
}
