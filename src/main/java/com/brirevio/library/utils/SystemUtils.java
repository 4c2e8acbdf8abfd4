package com.brirevio.library.utils;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connection, JSON and cache-folder helpers shared by the library.
 */
public class SystemUtils {

    private static final String LOG_TAG = "SystemUtils";
    /**
     * Both timeouts are in milliseconds.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 20000;

    /**
     * The folder of that name inside the app's cache folder; the caller creates it.
     */
    public static File getDiskCacheDir(Context context, String uniqueName) {
        return new File(context.getCacheDir(), uniqueName);
    }

    /**
     * An unconnected connection to url with the library's timeouts set.
     */
    public static URLConnection openConnection(String url) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        return connection;
    }

    /**
     * GETs url and returns the body, or null when the request fails.
     */
    public static String curl(String url) {
        return curl(url, null);
    }

    /**
     * GETs url sending the given Set-Cookie values back as its Cookie header, and returns the
     * body, or null when the request fails.
     */
    public static String curl(String url, List<String> cookies) {
        InputStream in = null;
        try {
            URLConnection connection = openConnection(url);
            if (cookies != null && !cookies.isEmpty()) {
                StringBuilder cookie = new StringBuilder();
                for (String setCookie : cookies) {
                    if (cookie.length() > 0) cookie.append("; ");
                    // Only name=value goes back; attributes such as Path stay behind.
                    cookie.append(setCookie.split(";", 2)[0].trim());
                }
                connection.setRequestProperty("Cookie", cookie.toString());
            }
            in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            // The body is always decoded as UTF-8, whatever charset the server declares.
            return out.toString("UTF-8");
        } catch (IOException e) {
            Log.w(LOG_TAG, "curl " + url + " failed: " + e);
            return null;
        } finally {
            // A failure while closing is ignored, so it never replaces the body or the null
            // already chosen.
            try {
                if (in != null) in.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Turns a JSON object into a map: nested objects become maps, arrays lists, and every other
     * value stays as JSONObject gives it (String, Integer, Long, Double, Boolean).
     */
    public static Map<String, Object> jsonToMap(JSONObject json) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, jsonValue(json.get(key)));
        }
        return map;
    }

    private static Object jsonValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return jsonToMap((JSONObject) value);
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(jsonValue(array.get(i)));
            }
            return list;
        } else if (value == JSONObject.NULL) {
            return null;
        }
        return value;
    }

    /**
     * The object's top-level pairs as a URL-encoded form body, key=value joined by &amp;.
     */
    public static String jsonToQueryParms(JSONObject json) {
        StringBuilder query = new StringBuilder();
        // Pairs appear in the order json.keys() gives them.
        Iterator<String> keys = json.keys();
        try {
            while (keys.hasNext()) {
                String key = keys.next();
                if (query.length() > 0) query.append('&');
                query.append(URLEncoder.encode(key, "UTF-8")).append('=')
                        .append(URLEncoder.encode(json.optString(key), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this is not expected to be reached.
            throw new IllegalStateException(e);
        }
        return query.toString();
    }
}
