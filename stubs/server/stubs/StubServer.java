/*
 * Stand-in for the outside servers the app and its two libraries talk to (config, feeds, ad,
 * weather, photo, radio and video services). Not the real services: one small in-process HTTP
 * server on 127.0.0.1 (or -Dstubs.address), port 80 and (with the self-signed certificate the build makes from
 * stubs/hosts) port 443. The hard-coded host names are pointed here by stubs/hosts.
 *
 * A request is answered by the longest registered path prefix (each area adds its routes in a
 * class of its own, listed in ROUTES), else by the file stubs/data/<path> when there is one.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {

    /** Where the served files lie. */
    public static final File DATA = new File(System.getProperty("stubs.dir", "stubs"), "data");

    /** Each area's routes: a class with a static register(StubServer). */
    private static final String[] ROUTES = {
            "stubs.AppRoutes",
            "stubs.WeatherRoutes",
            "stubs.PhotoRoutes",
            "stubs.RadioRoutes",
            "stubs.BrowseRoutes",
            "stubs.AboutRoutes",
            "stubs.VideoRoutes",
    };

    private static StubServer sInstance;

    private final Map<String, HttpHandler> mRoutes =
            new TreeMap<>(Collections.<String>reverseOrder());
    private final List<String> mRequests = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer mHttp;
    private HttpsServer mHttps;

    public static synchronized StubServer start() throws Exception {
        if (sInstance == null) {
            if (!sAndroidHttp) {
                androidHttp();
                sAndroidHttp = true;
            }
            StubServer server = new StubServer();
            for (String routes : ROUTES) {
                Class.forName(routes).getMethod("register", StubServer.class).invoke(null, server);
            }
            server.listen();
            sInstance = server;
        }
        return sInstance;
    }

    private static boolean sAndroidHttp;

    /**
     * The host's part: Android's HTTP stack writes a POST's body whether or not its caller set
     * doOutput (the analytics library does not); the JDK's, which Robolectric runs on, refuses.
     */
    private static void androidHttp() throws IOException {
        final URL http = new URL("http://localhost/");
        URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
            @Override
            public URLStreamHandler createURLStreamHandler(String protocol) {
                return !protocol.equals("http") ? null : new URLStreamHandler() {
                    @Override
                    protected URLConnection openConnection(URL url) throws IOException {
                        // A URL made in the context of one made before the factory opens with the JDK's handler.
                        URLConnection connection = new URL(http, url.toString()).openConnection();
                        connection.setDoOutput(true);
                        return connection;
                    }
                };
            }
        });
    }

    /** Stops answering, as when no server is reachable. */
    public static synchronized void stop() {
        if (sInstance != null) {
            sInstance.mHttp.stop(0);
            sInstance.mHttps.stop(0);
            sInstance = null;
        }
    }

    public void route(String pathPrefix, HttpHandler handler) {
        mRoutes.put(pathPrefix, handler);
    }

    /** "METHOD host/path?query" of every request received, oldest first. */
    public List<String> requests() {
        synchronized (mRequests) {
            return new ArrayList<>(mRequests);
        }
    }

    private static final String ADDRESS = System.getProperty("stubs.address", "127.0.0.1");

    private void listen() throws Exception {
        HttpHandler root = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                dispatch(exchange);
            }
        };
        mHttp = HttpServer.create(new InetSocketAddress(ADDRESS, 80), 50);
        mHttp.createContext("/", root);
        mHttp.start();
        mHttps = HttpsServer.create(new InetSocketAddress(ADDRESS, 443), 50);
        mHttps.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        mHttps.createContext("/", root);
        mHttps.start();
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "stubstub").toCharArray();
        KeyStore keys = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        mRequests.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Host")
                + path + (query == null ? "" : "?" + query));
        try {
            for (Map.Entry<String, HttpHandler> route : mRoutes.entrySet()) {
                if (path.startsWith(route.getKey())) {
                    route.getValue().handle(exchange);
                    return;
                }
            }
            File file = new File(DATA, path);
            if (file.isFile()) {
                send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    public static void send(HttpExchange exchange, int status, String contentType, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static String contentType(String name) {
        if (name.endsWith(".json")) return "application/json; charset=utf-8";
        if (name.endsWith(".xml") || name.endsWith(".rss")) return "application/xml; charset=utf-8";
        if (name.endsWith(".html")) return "text/html; charset=utf-8";
        if (name.endsWith(".css")) return "text/css";
        if (name.endsWith(".js")) return "application/javascript";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".gif")) return "image/gif";
        if (name.endsWith(".jpg")) return "image/jpeg";
        if (name.endsWith(".m3u8")) return "application/vnd.apple.mpegurl";
        if (name.endsWith(".mp3")) return "audio/mpeg";
        if (name.endsWith(".mp4")) return "video/mp4";
        return "application/octet-stream";
    }
}
