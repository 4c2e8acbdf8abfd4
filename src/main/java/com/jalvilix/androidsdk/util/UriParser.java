package com.jalvilix.androidsdk.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Query-string style parsing.
 */
public class UriParser {

    /**
     * "a=1&b=x%20y" gives {a=1, b=x y}. Anything up to a '?' is dropped; a pair without '=' maps
     * to an empty value; the first value of a repeated key is kept.
     */
    public static Map<String, String> parsingUrl2Map(String url) {
        Map<String, String> map = new HashMap<>();
        if (url == null) {
            return map;
        }
        int q = url.indexOf('?');
        // Without a '?', the whole string is read as the query.
        String query = q >= 0 ? url.substring(q + 1) : url;
        for (String pair : query.split("&")) {
            // Empty pieces, as in "a=1&&b=2", are skipped.
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = decode(eq >= 0 ? pair.substring(0, eq) : pair);
            String value = eq >= 0 ? decode(pair.substring(eq + 1)) : "";
            if (!map.containsKey(key)) {
                map.put(key, value);
            }
        }
        return map;
    }

    private static String decode(String s) {
        try {
            // '+' turns into a space; a malformed escape such as "%zz" keeps the raw text.
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }
}
