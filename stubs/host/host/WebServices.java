/*
 * Stands in for the internet the app talks to: one small HTTP server (JDK com.sun.net.httpserver)
 * on 127.0.0.1:80 and, with the key pair the build makes, HTTPS on 127.0.0.1:443. The hosts file
 * stubs/hosts (-Djdk.net.hosts.file) maps every host name the app calls to 127.0.0.1; requests are
 * dispatched by Host header and path to the handlers registered for that host.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The web-services stand-in. {@link #start()} binds the ports once per JVM (waiting while
 * another test JVM holds them); {@link #register} adds a handler for a host and path prefix.
 */
public final class WebServices {

    /** Key of the JVM-wide state in the system properties, shared by every Robolectric sandbox. */
    private static final String STATE = "host.WebServices";

    private WebServices() {
    }

    /**
     * Registers (or replaces) the handler for requests to the given host whose path starts with
     * the given prefix; the longest matching prefix wins.
     */
    public static void register(String host, String pathPrefix, HttpHandler handler) {
        handlers().put(host.toLowerCase() + pathPrefix, handler);
    }

    /**
     * Starts the servers unless this JVM already runs them.
     */
    @SuppressWarnings("unchecked")
    public static void start() throws Exception {
        synchronized (System.getProperties()) {
            if (System.getProperties().get(STATE) != null) {
                return;
            }
            Map<String, HttpHandler> handlers = new ConcurrentHashMap<String, HttpHandler>();
            HttpHandler dispatcher = new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    dispatch(exchange);
                }
            };
            HttpServer http = HttpServer.create();
            bind(http, 80);
            http.createContext("/", dispatcher);
            http.start();
            String keyStore = System.getProperty("javax.net.ssl.trustStore");
            if (keyStore != null) {
                char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
                KeyStore ks = KeyStore.getInstance("PKCS12");
                InputStream in = new FileInputStream(keyStore);
                try {
                    ks.load(in, password);
                } finally {
                    in.close();
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, password);
                SSLContext ssl = SSLContext.getInstance("TLS");
                ssl.init(kmf.getKeyManagers(), null, null);
                HttpsServer https = HttpsServer.create();
                https.setHttpsConfigurator(new HttpsConfigurator(ssl));
                bind(https, 443);
                https.createContext("/", dispatcher);
                https.start();
            }
            System.getProperties().put(STATE, handlers);
        }
    }

    /** Binds 127.0.0.1:port, waiting up to five minutes while another JVM holds it. */
    private static void bind(HttpServer server, int port) throws Exception {
        for (int attempt = 0;; attempt++) {
            try {
                server.bind(new InetSocketAddress("127.0.0.1", port), 0);
                return;
            } catch (BindException e) {
                if (attempt == 300) {
                    throw e;
                }
                Thread.sleep(1000);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, HttpHandler> handlers() {
        Object state = System.getProperties().get(STATE);
        if (state == null) {
            throw new IllegalStateException("WebServices.start() first");
        }
        return (Map<String, HttpHandler>) state;
    }

    private static void dispatch(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
        String key = host + exchange.getRequestURI().getPath();
        HttpHandler handler = null;
        int length = -1;
        for (Map.Entry<String, HttpHandler> entry : handlers().entrySet()) {
            if (key.startsWith(entry.getKey()) && entry.getKey().length() > length) {
                handler = entry.getValue();
                length = entry.getKey().length();
            }
        }
        try {
            if (handler == null) {
                respond(exchange, 404, "No such service: " + key);
            } else {
                handler.handle(exchange);
            }
        } catch (RuntimeException e) {
            respond(exchange, 500, String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    /**
     * Sends a text answer with the given status.
     */
    public static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            exchange.getResponseBody().write(bytes);
        }
    }
}
