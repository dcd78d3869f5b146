/*
 * Stands in for the Trip Journal server's mail service (HttpMailService posts to
 * http://server.tripjournal.local/<method>): sendTripMail, sendGpxMail and sendMailFeedback.
 * Each accepted message is kept in memory with its attachments and written under
 * <build dir>/webservices/server.tripjournal.local/ so that a person can open it.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The mail methods of the Trip Journal server. A trip or GPX mail without a recipient address
 * and a feedback mail without a sender are refused (400).
 */
public final class TripJournalServer {

    /** The server's host name (string resource Trip_journal_server_url). */
    public static final String HOST = "server.tripjournal.local";

    /** A mail the server accepted. */
    public static final class Mail {
        /** The method it came through, e.g. sendTripMail. */
        public final String method;
        /** The text fields (to, replyTo, subject, body, from, phone...). */
        public final Map<String, String> fields = new LinkedHashMap<String, String>();
        /** The attachments by file name, in the order sent. */
        public final Map<String, byte[]> attachments = new LinkedHashMap<String, byte[]>();

        Mail(String method) {
            this.method = method;
        }
    }

    /** The accepted mails, oldest first. */
    public static final List<Mail> MAILS = Collections.synchronizedList(new ArrayList<Mail>());

    private TripJournalServer() {
    }

    /**
     * Registers the mail methods with the web-services stand-in.
     */
    public static void register() {
        for (final String method : new String[] {"sendTripMail", "sendGpxMail", "sendMailFeedback"}) {
            WebServices.register(HOST, "/" + method, new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    receive(method, exchange);
                }
            });
        }
    }

    private static void receive(String method, HttpExchange exchange) throws IOException {
        Mail mail = new Mail(method);
        for (Multipart part : Multipart.parse(exchange)) {
            if (part.fileName != null) {
                mail.attachments.put(part.fileName, part.body);
            } else {
                mail.fields.put(part.name, part.text());
            }
        }
        String required = "sendMailFeedback".equals(method) ? "from" : "to";
        String value = mail.fields.get(required);
        if (value == null || !value.contains("@")) {
            WebServices.respond(exchange, 400, "No " + required + " address");
            return;
        }
        File dir;
        synchronized (MAILS) {
            MAILS.add(mail);
            dir = new File(System.getProperty("webservices.dir", "target/webservices"),
                    HOST + "/" + method + "-" + MAILS.size() + "-" + System.currentTimeMillis());
        }
        dir.mkdirs();
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> field : mail.fields.entrySet()) {
            text.append(field.getKey()).append(": ").append(field.getValue()).append('\n');
        }
        Files.write(new File(dir, "message.txt").toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        for (Map.Entry<String, byte[]> attachment : mail.attachments.entrySet()) {
            Files.write(new File(dir, attachment.getKey()).toPath(), attachment.getValue());
        }
        WebServices.respond(exchange, 200, "OK");
    }
}
