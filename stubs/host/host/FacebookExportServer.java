/*
 * Stands in for the Trip Journal server's Facebook trip export (FacebookTripExporter posts the trip
 * XML to http://server.tripjournal.local/facebookExport?access_token=..&encoding=.., string
 * Facebook_export_server_url), served by the web-services stand-in (see WebServices). Each trip
 * XML is kept in memory and written under <build dir>/webservices/server.tripjournal.local/; the
 * answer is "code:text" as the app reads it.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Accepts a trip XML of at most MAX_SIZE bytes that parses, sent with an access token: answers
 * "0:OK"; a missing token "8:...", an XML too big "6:...", a missing or malformed file "1:...".
 */
public final class FacebookExportServer implements HttpHandler {

    /** The largest trip XML accepted, in bytes. */
    public static final int MAX_SIZE = 2 * 1024 * 1024;

    /** A trip XML that the server accepted. */
    public static final class TripXml {
        public final String accessToken;
        public final String fileName;
        public final String xml;

        TripXml(String accessToken, String fileName, String xml) {
            this.accessToken = accessToken;
            this.fileName = fileName;
            this.xml = xml;
        }
    }

    /** The accepted trip XMLs, oldest first. */
    public static final List<TripXml> TRIPS = Collections.synchronizedList(new ArrayList<TripXml>());

    private FacebookExportServer() {
    }

    /**
     * Registers the export with the web-services stand-in.
     */
    public static void register() {
        WebServices.register(TripJournalServer.HOST, "/facebookExport", new FacebookExportServer());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String token = null;
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : (query == null ? "" : query).split("&")) {
            if (pair.startsWith("access_token=")) {
                token = URLDecoder.decode(pair.substring("access_token=".length()), StandardCharsets.UTF_8);
            }
        }
        List<Multipart> parts = Multipart.parse(exchange);
        if (token == null || token.length() == 0) {
            WebServices.respond(exchange, 200, "8:Invalid session key");
        } else if (parts.size() != 1 || parts.get(0).fileName == null) {
            WebServices.respond(exchange, 200, "1:No trip file");
        } else if (parts.get(0).body.length > MAX_SIZE) {
            WebServices.respond(exchange, 200, "6:Trip file too big");
        } else {
            try {
                DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(parts.get(0).body));
            } catch (Exception e) {
                WebServices.respond(exchange, 200, "1:Malformed trip file");
                return;
            }
            TRIPS.add(new TripXml(token, parts.get(0).fileName, parts.get(0).text()));
            File dir = new File(System.getProperty("webservices.dir", "target/webservices"), TripJournalServer.HOST
                    + "/facebookExport");
            dir.mkdirs();
            Files.write(new File(dir, parts.get(0).fileName).toPath(), parts.get(0).body);
            WebServices.respond(exchange, 200, "0:OK");
        }
    }
}
