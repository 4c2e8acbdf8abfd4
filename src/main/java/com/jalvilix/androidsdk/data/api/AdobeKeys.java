/*
 * Builds the JSON body for video API requests as a JSONObject subclass with device,
 * user.adobepass, content and api sections. The setters write MVPD and token values, or content
 * ids, into the nested objects. Every toString call refreshes the api section with the access key,
 * a timestamp corrected by the server offset, and a signature of "key:timestamp", so each
 * serialized body carries a fresh stamp.
 */
package com.jalvilix.androidsdk.data.api;

import android.content.Context;
import android.os.Build;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.util.UtilityFunctions;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The body posted to the video API: {"api", "device", "user":{"adobepass"}, "content"}. Each
 * toString() stamps it with the server-corrected time and signs that stamp with the secret key.
 */
public class AdobeKeys extends JSONObject {

    public enum AdobeKey {
        ERR_MSG("err_msg"), MVPD("mvpd"), SHORT_TOKEN("short_token");

        private final String key;

        AdobeKey(String key) {
            this.key = key;
        }

        @Override
        public String toString() {
            return key;
        }
    }

    public enum PostParam { mcp_video_id, mcp_channel_id, mcp_event_id, mcp_upid }

    /** An offset of 1 marks the clock as not synchronized (see JalvilixApiV2). */
    private int timeOffset = 1;

    public AdobeKeys(Context context) throws JSONException {
        JSONObject device = new JSONObject();
        device.put("os", "Android " + Build.VERSION.RELEASE);
        device.put("model", String.valueOf(Build.MODEL));
        device.put("id", UtilityFunctions.getUUID(context).toString());
        device.put("player", JalvilixSDK.getSDKVersionLong());
        put("device", device);

        JSONObject adobepass = new JSONObject();
        // The adobepass fields start as empty strings, so their keys are always present in the
        // body.
        adobepass.put(AdobeKey.ERR_MSG.toString(), "");
        adobepass.put(AdobeKey.MVPD.toString(), "");
        adobepass.put(AdobeKey.SHORT_TOKEN.toString(), "");
        JSONObject user = new JSONObject();
        user.put("adobepass", adobepass);
        put("user", user);

        put("content", new JSONObject());
        put("api", new JSONObject());
    }

    public boolean isTimeSynchronized() {
        return timeOffset != 1;
    }

    public void setTimeOffset(int offset) {
        timeOffset = offset;
    }

    public void setValue(PostParam param, String value) {
        try {
            getJSONObject("content").put(param.toString(), value);
        } catch (JSONException e) {
            // Fires when the content object is missing or no longer an object.
            throw new IllegalStateException(e);
        }
    }

    public void setValue(AdobeKey key, String value) {
        try {
            getJSONObject("user").getJSONObject("adobepass").put(key.toString(), value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public synchronized String toString() {
        try {
            JalvilixConfig config = JalvilixConfig.getInstance();
            // Device time in seconds, plus the offset once synchronized. A device time of 1000 s
            // with an offset of -3 gives a ts of 997; while unsynchronized, the raw device time is
            // used.
            long ts = System.currentTimeMillis() / 1000L + (isTimeSynchronized() ? timeOffset : 0);
            JSONObject api = getJSONObject("api");
            api.put("anvack", config == null ? null : config.anvack);
            api.put("ts", ts);
            // Without a config the signature is empty. Otherwise the signed text is the access
            // key, a colon, and the same ts put above.
            api.put("sig", config == null ? "" : UtilityFunctions.sign(config.secKey, config.anvack + ":" + ts));
        } catch (JSONException e) {
            // If stamping fails the body is still returned, with whatever api values were set
            // before.
            return super.toString();
        }
        return super.toString();
    }
}
