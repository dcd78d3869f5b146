/*
 * Stands in for the Google services the app calls over the network (served by the web-services
 * stand-in, see WebServices): ClientLogin for Picasa (https://www.google.com/accounts/ClientLogin,
 * service lh2) and YouTube (https://www.google.com/youtube/accounts/ClientLogin), accepting only
 * the accounts listed in stubs/google-accounts.txt; Picasa Web Albums GData
 * (http://picasaweb.google.com/data/...: album entry, album creation, photo and video upload into
 * an album) and YouTube upload (https://uploads.gdata.youtube.com/feeds/api/
 * users/default/uploads). Tokens, albums, photos and videos are kept in memory per user.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The Google services: sign-in, Picasa albums and YouTube videos.
 */
public final class GoogleServices implements HttpHandler {

    /** A photo or video that was uploaded. */
    public static final class Media {
        public final String id;
        public final String title;
        public final String summary;
        public final String contentType;
        public final byte[] data;
        /** YouTube only: whether the video was uploaded as private. */
        public final boolean isPrivate;

        Media(String id, String title, String summary, String contentType, byte[] data, boolean isPrivate) {
            this.id = id;
            this.title = title;
            this.summary = summary;
            this.contentType = contentType;
            this.data = data;
            this.isPrivate = isPrivate;
        }
    }

    /** A Picasa album. */
    public static final class Album {
        public final String title;
        public final String access;
        public final String timestamp;
        public final List<Media> media = new ArrayList<Media>();

        Album(String title, String access, String timestamp) {
            this.title = title;
            this.access = access;
            this.timestamp = timestamp;
        }
    }

    /** Picasa albums per user (e-mail), by album name (the title without spaces). */
    public static final Map<String, Map<String, Album>> ALBUMS = new HashMap<String, Map<String, Album>>();

    /** YouTube videos per user (e-mail), oldest first. */
    public static final Map<String, List<Media>> VIDEOS = new HashMap<String, List<Media>>();

    /** Token to "service e-mail" of the sign-in it was granted for. */
    private static final Map<String, String[]> TOKENS = new HashMap<String, String[]>();

    private GoogleServices() {
    }

    /**
     * Registers the services with the web-services stand-in.
     */
    public static void register() {
        GoogleServices services = new GoogleServices();
        WebServices.register("www.google.com", "/accounts/ClientLogin", services);
        WebServices.register("www.google.com", "/youtube/accounts/ClientLogin", services);
        WebServices.register("picasaweb.google.com", "/data/", services);
        WebServices.register("uploads.gdata.youtube.com", "/feeds/api/users/default/uploads", services);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        synchronized (GoogleServices.class) {
            if (path.endsWith("/ClientLogin")) {
                clientLogin(exchange, path.startsWith("/youtube") ? "youtube" : "lh2");
            } else if (host.startsWith("picasaweb")) {
                picasa(exchange, path);
            } else {
                youtubeUpload(exchange);
            }
        }
    }

    private static void clientLogin(HttpExchange exchange, String service) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] nameValue = pair.split("=", 2);
            form.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        String email = form.get("Email");
        if (!service.equals(form.get("service")) || email == null || !accepts(email, form.get("Passwd"))) {
            WebServices.respond(exchange, 403, "Error=BadAuthentication\n");
            return;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        TOKENS.put(token, new String[] {service, email.toLowerCase()});
        WebServices.respond(exchange, 200, "lh2".equals(service) ? "SID=" + token + "\nLSID=" + token + "\nAuth=" + token
                + "\n" : "Auth=" + token + "\nYouTubeUser=" + email.split("@")[0] + "\n");
    }

    private static boolean accepts(String email, String password) throws IOException {
        for (String line : Files.readAllLines(Paths.get("stubs/google-accounts.txt"))) {
            String[] account = line.trim().split("\\s+");
            if (!line.startsWith("#") && account.length == 2 && account[0].equalsIgnoreCase(email)
                    && account[1].equals(password)) {
                return true;
            }
        }
        return false;
    }

    /** The e-mail of the user signed in to the service by the request's GoogleLogin token. */
    private static String user(HttpExchange exchange, String service) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        Matcher m = Pattern.compile("(?i)GoogleLogin auth=\"?([^\"\\s]+)").matcher(authorization == null ? "" : authorization);
        String[] grant = m.find() ? TOKENS.get(m.group(1)) : null;
        return grant != null && grant[0].equals(service) ? grant[1] : null;
    }

    private static void picasa(HttpExchange exchange, String path) throws IOException {
        Matcher m = Pattern.compile("/data/(entry|feed)/api/user/([^/]+)(?:/album/([^/]+))?").matcher(path);
        String user = user(exchange, "lh2");
        if (!m.matches() || user == null || !m.group(2).equalsIgnoreCase(user)) {
            WebServices.respond(exchange, 403, "Token invalid or not the user's feed");
            return;
        }
        if (!ALBUMS.containsKey(user)) {
            ALBUMS.put(user, new LinkedHashMap<String, Album>());
        }
        Map<String, Album> albums = ALBUMS.get(user);
        boolean post = "POST".equals(exchange.getRequestMethod());
        if (m.group(3) == null) {
            // Picasa Web Albums answers a GET of a user's feed with that user's list of albums.
            // This stub answers it with 405, so this path can only create albums.
            if (!post) {
                WebServices.respond(exchange, 405, "Not supported");
                return;
            }
            String entry = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String title = unescape(find(entry, "<title[^>]*>([^<]*)</title>"));
            String name = title == null ? "" : title.replace(" ", "");
            if (name.length() == 0 || albums.containsKey(name)) {
                WebServices.respond(exchange, name.length() == 0 ? 400 : 409, "Album title missing or in use");
                return;
            }
            albums.put(name, new Album(title, find(entry, "<gphoto:access>([^<]*)<"), find(entry, "<gphoto:timestamp>([^<]*)<")));
            atom(exchange, 201, "<entry xmlns='http://www.w3.org/2005/Atom'><title>" + escape(title) + "</title>"
                    + link(user, name, null) + "</entry>");
            return;
        }
        String name = m.group(3);
        Album album = albums.get(name);
        if (album == null) {
            WebServices.respond(exchange, 404, "No album found.");
        } else if (!post) {
            atom(exchange, 200, "<entry xmlns='http://www.w3.org/2005/Atom'><title>" + escape(album.title) + "</title>"
                    + link(user, name, null) + "</entry>");
        } else {
            Media media = media(Multipart.parse(exchange), "summary");
            if (media == null) {
                WebServices.respond(exchange, 400, "An Atom entry and a photo or video are required");
                return;
            }
            album.media.add(media);
            atom(exchange, 201, mediaEntry(user, name, media));
        }
    }

    private static void youtubeUpload(HttpExchange exchange) throws IOException {
        String user = user(exchange, "youtube");
        String key = exchange.getRequestHeaders().getFirst("X-GData-Key");
        // Only the shape key="..." is checked here, so any non-empty developer key passes. YouTube
        // also rejected keys it had not issued.
        if (user == null || key == null || !key.matches("key=\"[^\"]+\"")) {
            WebServices.respond(exchange, 401, "Token invalid or developer key missing");
            return;
        }
        Media video = media(Multipart.parse(exchange), "media:description");
        if (video == null || video.title.length() == 0) {
            WebServices.respond(exchange, 400, "<errors><error><code>required</code></error></errors>");
            return;
        }
        if (!VIDEOS.containsKey(user)) {
            VIDEOS.put(user, new ArrayList<Media>());
        }
        VIDEOS.get(user).add(video);
        atom(exchange, 201, "<entry xmlns='http://www.w3.org/2005/Atom' xmlns:media='http://search.yahoo.com/mrss/'"
                + " xmlns:yt='http://gdata.youtube.com/schemas/2007'><title>" + escape(video.title) + "</title>"
                + "<media:group><yt:videoid>" + video.id + "</yt:videoid></media:group></entry>");
    }

    /** The photo or video of a multipart/related upload: its well-formed Atom entry and its media part. */
    private static Media media(List<Multipart> parts, String summaryTag) {
        if (parts.size() != 2 || parts.get(1).body.length == 0) {
            return null;
        }
        try {
            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(parts.get(0).body));
        } catch (Exception e) {
            return null;
        }
        String entry = parts.get(0).text();
        String title = find(entry, "<(?:media:)?title[^>]*>([^<]*)<");
        String summary = find(entry, "<" + summaryTag + "[^>]*>([^<]*)<");
        String id = Long.toString(UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE, 36);
        return new Media(id, unescape(title == null ? "" : title), unescape(summary), parts.get(1).contentType,
                parts.get(1).body, entry.contains("<yt:private/>"));
    }

    private static String mediaEntry(String user, String album, Media media) {
        return "<entry><id>" + media.id + "</id><title>" + escape(media.title) + "</title><summary>"
                + escape(media.summary) + "</summary>" + link(user, album, media.id) + "<content type='"
                + media.contentType + "' src='http://lh.picasaweb.google.com/" + media.id + "'/></entry>";
    }

    private static String link(String user, String album, String mediaId) {
        return "<link rel='alternate' type='text/html' href='http://picasaweb.google.com/" + user.split("@")[0] + "/"
                + album + (mediaId == null ? "" : "#" + mediaId) + "'/>";
    }

    private static void atom(HttpExchange exchange, int status, String xml) throws IOException {
        byte[] body = ("<?xml version='1.0' encoding='UTF-8'?>" + xml).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/atom+xml; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    private static String find(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        return m.find() ? m.group(1) : null;
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;");
    }

    private static String unescape(String text) {
        if (text == null) {
            return null;
        }
        Matcher m = Pattern.compile("&#(\\d+);").matcher(text);
        StringBuffer decoded = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(decoded, Matcher.quoteReplacement(new String(Character.toChars(Integer.parseInt(m.group(1))))));
        }
        return m.appendTail(decoded).toString().replace("&lt;", "<").replace("&gt;", ">").replace("&apos;", "'")
                .replace("&quot;", "\"").replace("&amp;", "&");
    }
}
