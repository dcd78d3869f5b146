// Stand-in for the Facebook SDK's multipart upload helper: posts a file to a Graph path of the
// in-memory Facebook service (see Facebook).
package com.facebook.android;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Uploads files to the Graph API.
 */
public class FacebookWebRequestor {

    /**
     * Posts the file with the URL-encoded parameters (access_token, message ...) to the Graph URL.
     *
     * @return the JSON reply
     */
    public String executePost(String url, String params, InputStream file, String fileName) throws IOException {
        Map<String, String> parameters = new HashMap<String, String>();
        for (String pair : params.split("&")) {
            String[] nameValue = pair.split("=", 2);
            parameters.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
        }
        try {
            return Facebook.upload(new URL(url).getPath().substring(1), parameters, IOUtils.toByteArray(file));
        } finally {
            file.close();
        }
    }
}
