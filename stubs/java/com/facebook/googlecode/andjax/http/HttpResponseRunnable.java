// Stand-in for the "andjax" HttpResponseRunnable helper: reads an HTTP reply as text.
package com.facebook.googlecode.andjax.http;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

import java.io.IOException;

/**
 * HTTP reply helpers.
 */
public class HttpResponseRunnable {

    /**
     * @return the body of the reply as UTF-8 text
     */
    public static String httpResponseToString(HttpResponse response) throws IOException {
        return EntityUtils.toString(response.getEntity(), "UTF-8");
    }
}
