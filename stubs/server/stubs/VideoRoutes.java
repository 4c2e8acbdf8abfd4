/*
 * Stand-in server routes for the video SDK's video API (see StubServer): the server clock, and a
 * video's descriptor by its MCP id (stubs/data/video/mcp/<id>.json) or, for the id "xurl", one
 * described from the posted stream URL; a program's metadata by event id or UPID
 * (stubs/data/video/events/<id>.json); and the ad tracking addresses (/track/..., answered empty;
 * the server's request log is what they received); the real-time analytics reports (/rt, answered
 * empty); the mobile test reports (/mobileTest/, answered "OK"); the MCP feeds (stubs/data/video/feeds/), whose callers' user agents are kept. The streams,
 * captions and VAST documents are the files under stubs/data/video/.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class VideoRoutes {
    private static final List<String> sUserAgents = Collections.synchronizedList(new ArrayList<String>());

    /** The User-Agent of each feed request, oldest first. */
    public static List<String> feedUserAgents() {
        return new ArrayList<>(sUserAgents);
    }

    public static void register(StubServer server) {
        server.route("/track/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                StubServer.send(exchange, 200, "image/gif", new byte[0]);
            }
        });
        server.route("/rt", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                StubServer.send(exchange, 200, "text/plain", new byte[0]);
            }
        });
        server.route("/mobileTest/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                StubServer.send(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.route("/video/feeds/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                sUserAgents.add(exchange.getRequestHeaders().getFirst("User-Agent"));
                File file = new File(StubServer.DATA, exchange.getRequestURI().getPath().replace("..", ""));
                if (file.isFile()) {
                    json(exchange, 200, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                } else {
                    json(exchange, 404, error(404, "No such feed"));
                }
            }
        });
        HttpHandler events = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                String id = path.substring(path.lastIndexOf('/') + 1).replaceAll("[^0-9A-Za-z_-]", "");
                File file = new File(StubServer.DATA, "video/events/" + id + ".json");
                json(exchange, 200, file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
                        : error(404, "No program " + id));
            }
        };
        server.route("/v3/event/", events);
        server.route("/v3/upid/", events);
        server.route("/v3/time", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                json(exchange, 200, "{\"server_time\":\"" + System.currentTimeMillis() / 1000L + "\"}");
            }
        });
        server.route("/v3/video/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String id = exchange.getRequestURI().getPath().substring("/v3/video/".length());
                String body = new String(StubServer.read(exchange.getRequestBody()), StandardCharsets.UTF_8);
                try {
                    JSONObject post = new JSONObject(body);
                    // Any non-empty access key passes here. The real service checks the key
                    // itself, not just that one is present.
                    if (post.optJSONObject("api") == null || post.getJSONObject("api").optString("anvack").isEmpty()) {
                        json(exchange, 200, error(401, "Missing access key"));
                    } else if (id.equals("xurl")) {
                        json(exchange, 200, describe(post.getJSONObject("content")).toString());
                    } else {
                        File file = new File(StubServer.DATA, "video/mcp/" + id.replaceAll("[^0-9A-Za-z_-]", "") + ".json");
                        json(exchange, 200, file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
                                : error(404, "Video " + id + " not found"));
                    }
                } catch (JSONException e) {
                    json(exchange, 400, error(400, "Bad request: " + e.getMessage()));
                }
            }
        });
    }

    /** The descriptor of a stream given by URL: {xurl, video_format, video_type, ...}. */
    private static JSONObject describe(JSONObject content) throws JSONException {
        JSONObject url = new JSONObject();
        url.put("format", content.getString("video_format"));
        url.put("embed_url", content.getString("xurl"));
        JSONObject video = new JSONObject();
        video.put("upload_id", "xurl");
        video.put("def_title", content.optString("title", ""));
        video.put("video_type", Integer.parseInt(content.optString("video_type", "0")));
        video.put("published_urls", new JSONArray().put(url));
        return video;
    }

    private static String error(int code, String message) {
        return "{\"exception\":{\"code\":" + code + ",\"user_msg\":" + JSONObject.quote(message) + "}}";
    }

    private static void json(HttpExchange exchange, int status, String body) throws IOException {
        StubServer.send(exchange, status, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }
}
