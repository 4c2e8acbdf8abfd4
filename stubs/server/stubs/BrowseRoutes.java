/*
 * Stand-in server routes for the article pages the app reads (see StubServer): the RSS page of an
 * article at <article link>feed/, from stubs/data/article/<slug>.rss (an article without one
 * answers 404), and the short links that redirect to articles.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;

public final class BrowseRoutes {

    private static final File ARTICLES = new File(StubServer.DATA, "article");

    public static void register(StubServer server) {
        File[] pages = ARTICLES.listFiles();
        for (final File rss : pages == null ? new File[0] : pages) {
            if (rss.getName().endsWith(".rss")) {
                server.route("/" + rss.getName().replace(".rss", "") + "/feed/", new HttpHandler() {
                    @Override
                    public void handle(HttpExchange exchange) throws IOException {
                        StubServer.send(exchange, 200, "application/rss+xml; charset=utf-8",
                                Files.readAllBytes(rss.toPath()));
                    }
                });
            }
        }
        // /s/<code>: a short link, redirected to the address stubs/data/article/short.json gives it.
        server.route("/s/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String code = exchange.getRequestURI().getPath().substring("/s/".length());
                try {
                    String target = new JSONObject(new String(Files.readAllBytes(
                            new File(ARTICLES, "short.json").toPath()), StandardCharsets.UTF_8))
                            .optString(code, null);
                    if (target == null) {
                        StubServer.send(exchange, 404, "text/plain", new byte[0]);
                    } else {
                        exchange.getResponseHeaders().set("Location", target);
                        StubServer.send(exchange, 301, "text/plain", new byte[0]);
                    }
                } catch (JSONException e) {
                    throw new IOException(e);
                }
            }
        });
    }
}
