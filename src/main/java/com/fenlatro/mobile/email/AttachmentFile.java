package com.fenlatro.mobile.email;

import android.content.Context;

import java.io.File;

/**
 * An attachment that is a file already on the storage.
 */
public class AttachmentFile implements Attachement {

    private File file;

    public AttachmentFile(File file) {
        this.file = file;
    }

    /**
     * Returns the file itself.
     */
    @Override
    public File getFile(Context context) {
        return file;
    }
}
