/*
 * Builds JSON bodies for the cast receiver and signs them with UtilityFunctions.sign. The
 * verification payload signs the anvack joined by a colon to the current time in whole seconds.
 * The signed custom payload is the Base64 of the JSON body, a dot, then the HMAC of that same
 * body.
 */
package com.jalvilix.androidsdk.util;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Payloads sent to the cast receiver: a signed verification message, and the media custom data
 * (plain, or signed with the session key the receiver handed out).
 */
public class UtilityChromecastFunctions {

    public static String getChromecastVerificationPayload(String anvack, String secKey) {
        JSONObject json = new JSONObject();
        try {
            // Whole seconds, not milliseconds: 5123 ms gives ts 5, signed as anvack + ":5".
            long ts = System.currentTimeMillis() / 1000L;
            json.put("type", "verify");
            json.put("anvack", anvack);
            json.put("ts", ts);
            json.put("signature", UtilityFunctions.sign(secKey, anvack + ":" + ts));
        } catch (JSONException e) {
            AnvtLog.e("cast", "Unable to build verification payload");
        }
        return json.toString();
    }

    public static JSONObject getChromecastCustomPayload(String anvack, String uploadId, int duration) {
        JSONObject json = new JSONObject();
        try {
            json.put("anvack", anvack);
            json.put("upload_id", uploadId);
            json.put("duration", duration);
        } catch (JSONException e) {
            AnvtLog.e("cast", "Unable to build custom payload");
        }
        return json;
    }

    public static String getChromecastCustomPayload(String anvack, String key, String uploadId, int duration) {
        // The body is serialised once and used for both halves of the result.
        String body = getChromecastCustomPayload(anvack, uploadId, duration).toString();
        return Base64.encodeToString(body.getBytes(), Base64.NO_WRAP) + "." + UtilityFunctions.sign(key, body);
    }
}
