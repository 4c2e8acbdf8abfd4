/*
 * Stand-in server routes for the photo service (CellJournalist) the app sends readers' photos to
 * (see StubServer): the channel list of a partition (the city's cell_journalist_id) from
 * stubs/data/photo/channels.json, and the multipart photo upload, which is checked and kept.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PhotoRoutes {

    /** One received photo: the query fields and the bytes and type of its "photo" part. */
    public static final class Upload {
        public final Map<String, String> fields;
        public final byte[] photo;
        public final String contentType;

        Upload(Map<String, String> fields, byte[] photo, String contentType) {
            this.fields = fields;
            this.photo = photo;
            this.contentType = contentType;
        }
    }

    /** The photos taken in, oldest first. */
    public static final List<Upload> UPLOADS = Collections.synchronizedList(new ArrayList<Upload>());

    private static final List<String> FIELDS =
            Arrays.asList("vendorId", "partitionId", "channelId", "email", "title", "description");

    public static void register(StubServer server) {
        // GET /services/channels/<partition id>?format=json
        server.route("/services/channels/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String partition = exchange.getRequestURI().getPath().substring("/services/channels/".length());
                try {
                    JSONArray channels = channels(partition);
                    if (!"json".equals(query(exchange).get("format"))) {
                        answer(exchange, 400, new JSONObject().put("error", "unsupported format"));
                    } else if (channels == null) {
                        answer(exchange, 404, new JSONObject().put("error", "unknown partition"));
                    } else {
                        answer(exchange, 200, new JSONObject().put("channels", channels));
                    }
                } catch (JSONException e) {
                    throw new IOException(e);
                }
            }
        });
        // POST /Media/VendorUpload?vendorId=&partitionId=&channelId=&email=&title=&description=
        // with the photo as multipart part "photo"
        server.route("/Media/VendorUpload", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    upload(exchange);
                } catch (JSONException e) {
                    throw new IOException(e);
                }
            }
        });
    }

    private static void upload(HttpExchange exchange) throws IOException, JSONException {
        Map<String, String> fields = query(exchange);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = StubServer.read(exchange.getRequestBody());
        if (!"POST".equals(exchange.getRequestMethod()) || type == null || !type.startsWith("multipart/form-data")) {
            answer(exchange, 400, new JSONObject().put("error", "multipart POST expected"));
            return;
        }
        for (String field : FIELDS) {
            if (fields.get(field) == null || fields.get(field).trim().isEmpty()) {
                answer(exchange, 400, new JSONObject().put("error", "missing " + field));
                return;
            }
        }
        if (!channelIds(fields.get("partitionId")).contains(fields.get("channelId"))) {
            answer(exchange, 400, new JSONObject().put("error", "unknown channel"));
            return;
        }
        String[] part = photoPart(body, type.substring(type.indexOf("boundary=") + "boundary=".length()));
        if (part == null || part[1].isEmpty()) {
            answer(exchange, 400, new JSONObject().put("error", "missing photo"));
            return;
        }
        Upload upload = new Upload(fields, part[1].getBytes(StandardCharsets.ISO_8859_1), part[0]);
        int id;
        synchronized (UPLOADS) {
            UPLOADS.add(upload);
            id = UPLOADS.size();
        }
        answer(exchange, 200, new JSONObject().put("id", id).put("status", "received"));
    }

    /** {content type, bytes as ISO-8859-1} of the part named "photo", or null. */
    private static String[] photoPart(byte[] body, String boundary) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + boundary.replace("\"", ""))) {
            int end = part.indexOf("\r\n\r\n");
            if (end < 0 || !part.substring(0, end).contains("name=\"photo\"")) {
                continue;
            }
            String type = "";
            for (String header : part.substring(0, end).split("\r\n")) {
                if (header.toLowerCase().startsWith("content-type:")) {
                    type = header.substring("content-type:".length()).trim();
                }
            }
            String data = part.substring(end + 4);
            return new String[]{type, data.endsWith("\r\n") ? data.substring(0, data.length() - 2) : data};
        }
        return null;
    }

    private static JSONArray channels(String partition) throws IOException, JSONException {
        return AppRoutes.data("photo/channels.json").optJSONArray(partition);
    }

    private static List<String> channelIds(String partition) throws IOException, JSONException {
        List<String> ids = new ArrayList<>();
        JSONArray channels = channels(partition);
        for (int i = 0; channels != null && i < channels.length(); i++) {
            ids.add(String.valueOf(channels.getJSONObject(i).getInt("id")));
        }
        return ids;
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static void answer(HttpExchange exchange, int status, JSONObject body) throws IOException {
        StubServer.send(exchange, status, StubServer.contentType(".json"), body.toString().getBytes(StandardCharsets.UTF_8));
    }
}
