/*
 * Part of the web-services stand-in (see WebServices): reads a multipart request body, as the
 * servers the app posts multipart entities to would.
 */
package host;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One part of a multipart body: its name, file name (or null), content type and bytes.
 */
public final class Multipart {

    public final String name;

    public final String fileName;

    public final String contentType;

    public final byte[] body;

    private Multipart(String headers, byte[] body) {
        this.name = header(headers, "name=\"([^\"]*)\"");
        this.fileName = header(headers, "filename=\"([^\"]*)\"");
        this.contentType = header(headers, "(?i)Content-Type:\\s*([^\r\n]*)");
        this.body = body;
    }

    /**
     * Reads the parts of the exchange's multipart request body.
     */
    public static List<Multipart> parse(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = header(type == null ? "" : type, "boundary=\"?([^\";]+)");
        if (boundary == null) {
            throw new IOException("Not a multipart body: " + type);
        }
        InputStream in = exchange.getRequestBody();
        byte[] data = in.readAllBytes();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        List<Multipart> parts = new ArrayList<Multipart>();
        int at = indexOf(data, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            // A delimiter followed directly by "--" is the closing delimiter of the multipart
            // body, so parsing stops there.
            if (start + 1 < data.length && data[start] == '-' && data[start + 1] == '-') {
                break;
            }
            int next = indexOf(data, delimiter, start);
            if (next < 0) {
                break;
            }
            String chunk = new String(data, start, next - start, StandardCharsets.ISO_8859_1);
            int headersEnd = chunk.indexOf("\r\n\r\n");
            // The body starts after the blank line that ends the part's headers and stops two
            // bytes before the next delimiter, which leaves out the CRLF that comes before each
            // delimiter.
            byte[] body = Arrays.copyOfRange(data, start + headersEnd + 4, next - 2);
            parts.add(new Multipart(chunk.substring(0, headersEnd), body));
            at = next;
        }
        return parts;
    }

    /** Returns the text of the part in UTF-8. */
    public String text() {
        return new String(body, StandardCharsets.UTF_8);
    }

    private static String header(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
