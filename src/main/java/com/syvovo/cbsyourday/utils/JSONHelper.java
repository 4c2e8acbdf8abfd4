/*
 * Reads typed values out of a JSONObject without throwing. Every getter goes through get, which
 * walks a dotted key one object level at a time, and then converts what it found. The boxed and
 * object getters fall back to null and the primitive ones to 0 or false. Numbers stored as strings
 * are parsed, so "12" and 12 both read as 12.
 */
package com.syvovo.cbsyourday.utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Null-safe reads from JSON. A key may be a dotted path into nested objects ("elems.title"); a
 * missing object, key or path gives null (or 0 / false for the primitive getters).
 */
public class JSONHelper {

    private static Object get(JSONObject json, String key) {
        Object value = json;
        // Each dotted segment must land on a JSONObject. For "elems.title" with elems an array,
        // the second step meets a non-object and gives null. A null json gives null at the first
        // check.
        for (String part : key.split("\\.")) {
            if (!(value instanceof JSONObject)) {
                return null;
            }
            value = ((JSONObject) value).opt(part);
        }
        // JSON null is returned as Java null, so callers need only one null check.
        return value == JSONObject.NULL ? null : value;
    }

    public static String getString(JSONObject json, String key) {
        Object value = get(json, key);
        return value == null ? null : value.toString();
    }

    public static Integer getOptionalInt(JSONObject json, String key) {
        Object value = get(json, key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            // Strings are trimmed and parsed, so " 42 " gives 42. The string "4.5" fails as an int
            // and gives null, while a stored number 4.5 gives 4.
            return value == null ? null : Integer.valueOf(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static Double getOptionalDouble(JSONObject json, String key) {
        Object value = get(json, key);
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        try {
            return value == null ? null : Double.valueOf(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static int getInt(JSONObject json, String key) {
        Integer value = getOptionalInt(json, key);
        return value == null ? 0 : value;
    }

    public static long getLong(JSONObject json, String key) {
        Double value = getOptionalDouble(json, key);
        // Goes through the double path, so 1.9 becomes 1 and the string "1e3" becomes 1000.
        return value == null ? 0 : value.longValue();
    }

    public static double getDouble(JSONObject json, String key) {
        Double value = getOptionalDouble(json, key);
        return value == null ? 0 : value;
    }

    public static boolean getBoolean(JSONObject json, String key) {
        Object value = get(json, key);
        if (value instanceof Number) {
            // Any non-zero number is true and 0 is false. Any other value is true only when its
            // text is "true", in any letter case.
            return ((Number) value).intValue() != 0;
        }
        return value != null && Boolean.parseBoolean(value.toString());
    }

    public static JSONArray getJSONArray(JSONObject json, String key) {
        Object value = get(json, key);
        return value instanceof JSONArray ? (JSONArray) value : null;
    }

    public static JSONObject getJSONObject(JSONObject json, String key) {
        Object value = get(json, key);
        return value instanceof JSONObject ? (JSONObject) value : null;
    }
}
