// Stand-in for the bit.ly URL shortener (http://api.bit.ly/shorten, API version 2.0.1, XML
// answers), served by the web-services stand-in under the host name api.bit.ly. Each long URL gets
// a short code of six characters, the same one every time it is asked for.
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Answers GET /shorten?longUrl=...: the short URL http://bit.ly/ + six characters, in bit.ly's XML.
 */
public class BitlyHandler implements HttpHandler {

    private static final String DIGITS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

    /** Long URL to its code, and code to its long URL. */
    private final Map<String, String> codes = new HashMap<String, String>();
    private final Map<String, String> longUrls = new HashMap<String, String>();

    /**
     * Registers the shortener with the web-services stand-in.
     */
    public static void register() {
        WebServices.register("api.bit.ly", "/shorten", new BitlyHandler());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String longUrl = query.get("longUrl");
        String xml;
        if (longUrl == null || longUrl.length() == 0) {
            xml = error(500, "MISSING_ARG_LONGURL");
        } else {
            String code = shorten(longUrl);
            xml = "<bitly><errorCode>0</errorCode><errorMessage></errorMessage><results><nodeKeyVal>"
                    + "<nodeKey>" + escape(longUrl) + "</nodeKey><hash>" + code + "</hash>"
                    + "<shortUrl>http://bit.ly/" + code + "</shortUrl></nodeKeyVal></results>"
                    + "<statusCode>OK</statusCode></bitly>";
        }
        byte[] body = xml.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /**
     * The code of a long URL: six characters from its hash, the next free one on a clash.
     */
    private synchronized String shorten(String longUrl) {
        String code = codes.get(longUrl);
        if (code == null) {
            long n = longUrl.hashCode() & 0xffffffffL;
            do {
                StringBuilder sb = new StringBuilder();
                long rest = n++;
                for (int i = 0; i < 6; i++) {
                    sb.append(DIGITS.charAt((int) (rest % DIGITS.length())));
                    rest /= DIGITS.length();
                }
                code = sb.toString();
            } while (longUrls.containsKey(code));
            codes.put(longUrl, code);
            longUrls.put(code, longUrl);
        }
        return code;
    }

    private static String error(int code, String message) {
        return "<bitly><errorCode>" + code + "</errorCode><errorMessage>" + message
                + "</errorMessage><statusCode>ERROR</statusCode></bitly>";
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> result = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    result.put(pair.substring(0, eq),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return result;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
