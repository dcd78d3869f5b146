package com.fenlatro.mobile.email;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/**
 * A file attached to a mail message.
 */
public interface Attachement {

    /**
     * Returns the attachment as a file, writing it first into the context's cache folder on the
     * external storage when it is not one yet, so that another application can read it.
     */
    File getFile(Context context) throws IOException;
}
