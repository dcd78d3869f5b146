// Stand-in for the "statusinator" FacebookMethod: a prepared Facebook call (see Facebook).
package com.facebook.googlecode.statusinator;

import java.io.File;

/**
 * A prepared call: its URL-encoded parameters and the file it uploads.
 */
public class FacebookMethod {

    final String parameters;

    final File file;

    FacebookMethod(String parameters, File file) {
        this.parameters = parameters;
        this.file = file;
    }
}
