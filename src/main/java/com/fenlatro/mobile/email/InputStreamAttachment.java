package com.fenlatro.mobile.email;

import android.content.Context;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * An attachment read from a stream, sent under the given file name.
 */
public class InputStreamAttachment implements Attachement {

    private InputStream inputStream;

    private String fileName;

    private File file;

    public InputStreamAttachment(InputStream inputStream, String fileName) {
        this.inputStream = inputStream;
        this.fileName = fileName;
    }

    /**
     * Writes the stream once into a file of the attachment's name in the external cache folder.
     */
    @Override
    public File getFile(Context context) throws IOException {
        if (file == null) {
            file = new File(context.getExternalCacheDir(), fileName);
            FileUtils.copyInputStreamToFile(inputStream, file);
        }
        return file;
    }
}
