/*
 * Stand-in server routes for the app's own outside servers (see StubServer).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppRoutes {

    /** Items a feed gives when asked for count 0. */
    static final int DEFAULT_COUNT = 3;

    private static final List<Map<String, String>> sAnalyticsHits =
            Collections.synchronizedList(new ArrayList<Map<String, String>>());

    /**
     * The analytics hits received, oldest first, each as its decoded fields; context data under
     * its whole name, such as "c.app.screeninfo.market".
     */
    public static List<Map<String, String>> analyticsHits() {
        synchronized (sAnalyticsHits) {
            return new ArrayList<>(sAnalyticsHits);
        }
    }

    public static void register(StubServer server) {
        // The analytics library's tracking server (ADBMobileConfig.json): hits at /b/ss/<report
        // suite>/..., their fields in the body, context data nested as "c.&app.&name=value&.app&.c".
        server.route("/b/ss/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String body = new String(StubServer.read(exchange.getRequestBody()), StandardCharsets.UTF_8);
                Map<String, String> hit = new LinkedHashMap<>();
                String prefix = "";
                for (String pair : body.isEmpty() ? new String[0] : body.split("&")) {
                    String[] kv = pair.split("=", 2);
                    String key = URLDecoder.decode(kv[0], "UTF-8");
                    if (kv.length == 1 && key.endsWith(".")) {
                        prefix += key;
                    } else if (kv.length == 1 && key.startsWith(".")) {
                        prefix = prefix.substring(0, prefix.length() - key.length());
                    } else {
                        hit.put(prefix + key, kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                    }
                }
                sAnalyticsHits.add(hit);
                StubServer.send(exchange, 200, "text/plain", new byte[0]);
            }
        });
        server.route("/schedule/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    schedule(exchange);
                } catch (JSONException e) {
                    throw new IOException(e);
                }
            }
        });
        // The flow API: /flow?feeds=<flow id>,...&counts=<n>,... answers each feed's items, at most
        // n of them, from stubs/data/flow/<flow id>.json; a feed with no file has none.
        server.route("/flow", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String query = exchange.getRequestURI().getQuery();
                String[] feeds = param(query, "feeds").split(",");
                String[] counts = param(query, "counts").split(",");
                JSONObject answer = new JSONObject();
                try {
                    for (int i = 0; i < feeds.length; i++) {
                        File file = new File(StubServer.DATA, "flow/" + feeds[i] + ".json");
                        JSONArray all = file.isFile() ? new JSONArray(new String(Files.readAllBytes(file.toPath()),
                                StandardCharsets.UTF_8)) : new JSONArray();
                        int count = i < counts.length && !counts[i].equals("0") ? Integer.parseInt(counts[i]) : DEFAULT_COUNT;
                        JSONArray items = new JSONArray();
                        for (int j = 0; j < Math.min(count, all.length()); j++) {
                            items.put(all.get(j));
                        }
                        answer.put(feeds[i], items);
                    }
                } catch (JSONException e) {
                    throw new IOException(e);
                }
                StubServer.send(exchange, 200, StubServer.contentType(".json"),
                        answer.toString().getBytes(StandardCharsets.UTF_8));
            }
        });

        // /config/<market id>.json: the market's settings, every city and the market's own city
        // as selected_city; /config/global.json: the city list alone.
        server.route("/config/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String name = exchange.getRequestURI().getPath().substring("/config/".length());
                try {
                    JSONObject config = marketConfig(name.replace(".json", ""));
                    if (config == null) {
                        StubServer.send(exchange, 404, "text/plain", new byte[0]);
                    } else {
                        StubServer.send(exchange, 200, StubServer.contentType(".json"),
                                config.toString().getBytes(StandardCharsets.UTF_8));
                    }
                } catch (JSONException e) {
                    throw new IOException(e);
                }
            }
        });
    }

    /**
     * A video station's schedule: /schedule/<id>?filters[]=c_ts_begin_l:[min TO max] answers the
     * shows of stubs/data/schedule/<id>.json (begin and end given in seconds from now) that begin
     * within the asked window, as {"docs": [{"c_ts_begin_l", "c_ts_end_l", "title"}]}; a filter of
     * another form is not found.
     */
    static void schedule(HttpExchange exchange) throws IOException, JSONException {
        String id = exchange.getRequestURI().getPath().substring("/schedule/".length());
        Matcher window = Pattern.compile("c_ts_begin_l:\\[(\\d+) TO (\\d+)\\]").matcher(
                URLDecoder.decode(param(exchange.getRequestURI().getRawQuery(), "filters[]"), "UTF-8"));
        File file = new File(StubServer.DATA, "schedule/" + id + ".json");
        if (!window.matches() || !file.isFile()) {
            StubServer.send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        JSONArray shows = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        JSONArray docs = new JSONArray();
        long now = System.currentTimeMillis() / 1000L;
        for (int i = 0; i < shows.length(); i++) {
            long begin = now + shows.getJSONObject(i).getLong("begin");
            if (begin >= Long.parseLong(window.group(1)) && begin <= Long.parseLong(window.group(2))) {
                docs.put(new JSONObject().put("title", shows.getJSONObject(i).getString("title"))
                        .put("c_ts_begin_l", begin).put("c_ts_end_l", now + shows.getJSONObject(i).getLong("end")));
            }
        }
        StubServer.send(exchange, 200, StubServer.contentType(".json"),
                new JSONObject().put("docs", docs).toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A query parameter's (decoded) value, "" when absent. */
    static String param(String query, String name) {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return "";
    }

    static JSONObject data(String path) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(new File(StubServer.DATA, path).toPath()),
                StandardCharsets.UTF_8));
    }

    static JSONObject marketConfig(String marketId) throws IOException, JSONException {
        JSONObject markets = data("config/markets.json");
        JSONArray cities = markets.getJSONArray("cities");
        JSONObject defaults = markets.getJSONObject("city_defaults");
        for (int i = 0; i < cities.length(); i++) {
            JSONObject city = cities.getJSONObject(i);
            for (Iterator<String> keys = defaults.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!city.has(key)) {
                    city.put(key, defaults.get(key));
                }
            }
        }
        JSONObject config = new JSONObject();
        if (!"global".equals(marketId)) {
            config = markets.getJSONObject("market");
            for (int i = 0; i < cities.length(); i++) {
                if (marketId.equals(String.valueOf(cities.getJSONObject(i).getInt("market_id")))) {
                    config.put("selected_city", cities.getJSONObject(i));
                }
            }
            if (!config.has("selected_city")) {
                return null;
            }
        }
        return config.put("cities", cities);
    }
}
