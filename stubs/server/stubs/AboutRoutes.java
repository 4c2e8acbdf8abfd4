/*
 * Stand-in server routes for the newsletter sign-up service (see StubServer).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AboutRoutes {

    public static void register(StubServer server) {
        // /newsletters/<newsletter_site_code>/<newsletter_site_id>/signup: the sign-up page of the
        // city with that code and id in the market configs; 404 when no city has both.
        server.route("/newsletters/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String[] parts = exchange.getRequestURI().getPath().split("/");
                JSONObject city = null;
                try {
                    JSONArray cities = AppRoutes.data("config/markets.json").getJSONArray("cities");
                    for (int i = 0; parts.length == 5 && i < cities.length(); i++) {
                        JSONObject candidate = cities.getJSONObject(i);
                        if (parts[2].equals(candidate.optString("newsletter_site_code"))
                                && parts[3].equals(String.valueOf(candidate.optInt("newsletter_site_id", -1)))) {
                            city = candidate;
                        }
                    }
                } catch (JSONException e) {
                    throw new IOException(e);
                }
                if (city == null || !"signup".equals(parts[4])) {
                    StubServer.send(exchange, 404, "text/plain", "no such newsletter".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                String name = city.optString("name");
                if ("POST".equals(exchange.getRequestMethod())) {
                    String email = AppRoutes.param(new String(StubServer.read(exchange.getRequestBody()),
                            StandardCharsets.UTF_8), "email");
                    String thanks = "<html><body><p>" + java.net.URLDecoder.decode(email, "UTF-8")
                            + " is signed up for the " + name + " newsletters.</p></body></html>";
                    StubServer.send(exchange, 200, "text/html; charset=utf-8", thanks.getBytes(StandardCharsets.UTF_8));
                    return;
                }
                String page = "<html><head><title>" + name + " newsletters</title></head><body>"
                        + "<h1>" + name + " newsletters</h1>"
                        + "<form method=\"post\" action=\"" + exchange.getRequestURI().getPath() + "\">"
                        + "<input type=\"email\" name=\"email\"/><input type=\"submit\" value=\"Sign up\"/>"
                        + "</form></body></html>";
                StubServer.send(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
            }
        });
    }
}
