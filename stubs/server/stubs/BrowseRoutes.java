/*
 * Stand-in server routes for the article pages the app reads (see StubServer): each article's RSS
 * page at <article link>feed/, and the short links that redirect to articles.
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

    public static void register(StubServer server) {
        // /news/<slug>/feed/: the RSS page of the article <slug>, from stubs/data/article/<slug>.rss.
        server.route("/news/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String[] parts = exchange.getRequestURI().getPath().split("/");
                File rss = new File(StubServer.DATA, "article/" + (parts.length > 2 ? parts[2] : "") + ".rss");
                if (parts.length == 4 && "feed".equals(parts[3]) && rss.isFile()) {
                    StubServer.send(exchange, 200, "application/rss+xml; charset=utf-8",
                            Files.readAllBytes(rss.toPath()));
                } else {
                    StubServer.send(exchange, 404, "text/html", "<html><body>Not found</body></html>"
                            .getBytes(StandardCharsets.UTF_8));
                }
            }
        });
        // /s/<code>: a short link, redirected to the address stubs/data/article/short.json gives it.
        server.route("/s/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String code = exchange.getRequestURI().getPath().substring("/s/".length());
                try {
                    String target = new JSONObject(new String(Files.readAllBytes(
                            new File(StubServer.DATA, "article/short.json").toPath()),
                            StandardCharsets.UTF_8)).optString(code, null);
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
