/*
 * Builds JSON POST requests to configured video, event-metadata, authorization and key endpoints,
 * and all of them share one static AdobeKeys post body. The private constructor fills that static
 * body and resets the static server time offset, so create must succeed before any static method
 * that reads postData. Most public entry points first call syncServerTime when postData reports it
 * is not time synchronized. They then fill endpoint templates by replacing tokens such as
 * {{ANVACK}} with JalvilixConfig values and post through JalvilixNetwork.wpostString. Both
 * listener callbacks write fields into the shared body, so later requests carry those values.
 */
package com.jalvilix.androidsdk.data.api;

import android.content.Context;
import android.os.Bundle;

import com.jalvilix.androidsdk.data.JalvilixEvents;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixSDKException;
import com.jalvilix.androidsdk.util.JalvilixNetwork;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.Duple;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both listener callbacks only update the shared post body and return false.
 */
public class JalvilixApiV2 implements JalvilixEvents.InternalEventListener, JalvilixGlobals.JalvilixDataEventListener {
    private static final String TAG = "e";
    /**
     * Shared by every instance and static method and assigned only in the constructor, so it stays
     * null until create first succeeds; each later successful create replaces it for all callers.
     */
    private static AdobeKeys postData;
    /**
     * Seconds added to device time to reach server time. It is reset to 1 in the constructor and
     * at the start of every sync attempt, and replaced by server seconds minus device seconds when
     * the time reply parses.
     */
    private static int serverTimeOffset;

    /**
     * Any exception from building AdobeKeys is rethrown as JalvilixSDKException carrying only its
     * message, and create catches that.
     */
    private JalvilixApiV2(Context context) {
        try {
            postData = new AdobeKeys(context);
        } catch (Exception err) {
            throw new JalvilixSDKException("Unable to initialize JalvilixApiV2: " + err.getMessage());
        }

        serverTimeOffset = 1;
    }

    /**
     * Returns null instead of throwing when construction fails, so callers must check the result;
     * in that case postData keeps whatever value it had before.
     */
    public static JalvilixApiV2 create(Context context) {
        JalvilixApiV2 api = null;
        try {
            api = new JalvilixApiV2(context);
        } catch (JalvilixSDKException err) {
            AnvtLog.e(TAG, "Error while creating 'Video Api(v2)' object");
        }
        return api;
    }

    /**
     * Re-parses postData.toString() into a new JSONObject, so edits to the result do not reach the
     * shared body. Returns null when postData was never set or its text does not parse.
     */
    private static JSONObject copyPostData() {
        if (postData == null) {
            AnvtLog.e(TAG, "Post object is null???");
            return null;
        }

        try {
            return new JSONObject(postData.toString());
        } catch (JSONException err) {
            AnvtLog.e(TAG, "Post object could not be copied. Has failed");
            return null;
        }
    }

    /**
     * Fills the video template with the id and anvack and appends rtyp=plan. It then writes the
     * id, plus any configured MVPD id and short token, into the shared body and posts postObj. A
     * failure to set the video id aborts with null, while failures on the two user-info fields are
     * only logged.
     */
    public static JSONObject requestVideoById(String videoID, JSONObject postObj) {
        String bandwidth = "plan";
        String queryApi = JalvilixConfig.getInstance().api.getParam(JalvilixConfig.ApiParam.video.toString())
                .replace("{{VIDEO_ID}}", videoID)
                .replace("{{ANVACK}}", JalvilixConfig.getInstance().anvack);

        // The parameter is appended with '&', so the configured template must already contain a
        // query string; for '...?id=abc' the result is '...?id=abc&rtyp=plan'.
        String videoApi = queryApi + "&rtyp=" + bandwidth;

        try {
            setPostParam(AdobeKeys.PostParam.mcp_video_id, videoID);
        } catch (Exception err) {
            AnvtLog.e(TAG, "Unable to modify post user object.");
            return null;
        }

        // Check if the configuration settings passed a custom MVPD
        String mvpdId = JalvilixConfig.getInstance().userInfo.getUserInfo(JalvilixConfig.UserInfo.mvpdId);
        if (mvpdId != null) {
            try {
                setAdobePassField(AdobeKeys.AdobeKey.MVPD, mvpdId);
            } catch (Exception err) {
                err.printStackTrace();
                AnvtLog.e(TAG, "Unable to update Adobe Pass MVPD with custom value.");
            }
        }

        String shortToken = JalvilixConfig.getInstance().userInfo.getUserInfo(JalvilixConfig.UserInfo.mvpdToken);
        if (shortToken != null) {
            try {
                setAdobePassField(AdobeKeys.AdobeKey.SHORT_TOKEN, shortToken);
            } catch (Exception err) {
                err.printStackTrace();
                AnvtLog.e(TAG, "Unable to update Adobe Pass short token with custom value.");
            }
        }

        // postObj is serialized only after the shared-body updates above, so when it is the shared
        // body itself, as from requestVideo, the new fields are included.
        return postJson(videoApi, postObj.toString());
    }

    /**
     * Reads url, video_format and isVod from videoInfo and removes them, which changes the
     * caller's object. It checks url as a java.net.URL and merges everything left into the content
     * object of a fresh copy of the shared body. The shared body itself is not modified.
     */
    public static JSONObject requestVideoFromInfo(JSONObject videoInfo) {
        if (!postData.isTimeSynchronized()) {
            syncServerTime();
        }

        JSONObject obj;
        JSONObject content;

        // Only a missing key stops here; an empty string passes this check.
        String videoUrl = videoInfo.optString("url", null);
        if (videoUrl == null) {
            AnvtLog.e(TAG, "'url' in video info cannot be null.");
            return null;
        }
        videoInfo.remove("url");

        try {
            // Built only to check the URL syntax; the object is discarded and no connection is
            // opened.
            new URL(videoUrl);
        } catch (MalformedURLException err) {
            err.printStackTrace();
            AnvtLog.e(TAG, "Invalid URL");
            return null;
        }

        String videoFormat = videoInfo.optString("video_format", null);
        if (videoFormat == null) {
            AnvtLog.e(TAG, "'video_format' in video info cannot be null.");
            return null;
        }
        videoInfo.remove("video_format");

        // The video type is '0' when isVod is true and '2' when it is false or missing.
        boolean isVod = videoInfo.optBoolean("isVod", false);
        String videoType = "2";
        if (isVod) {
            videoType = "0";
        }
        videoInfo.remove("isVod");

        obj = copyPostData();
        if (obj == null) {
            AnvtLog.e(TAG, "Internal error while creating post data.");
            return null;
        }

        try {
            // Throws JSONException, handled below, when the copy has no content object.
            content = obj.getJSONObject("content");
            if (content == null) {
                AnvtLog.e(TAG, "Internal error while creating post data.");
                return null;
            }

            content.put("xurl", videoUrl);
            content.put("video_format", videoFormat);
            content.put("video_type", videoType);
            // The remaining keys are copied after the three fixed fields, so a leftover key named
            // xurl, video_format or video_type overwrites the value set above.
            Iterator<String> keys = videoInfo.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                content.put(key, videoInfo.get(key));
            }
        } catch (JSONException err) {
            err.printStackTrace();
            AnvtLog.e(TAG, "Internal error while creating post data.");
            return null;
        }

        // Substitutes the literal 'xurl' for the video id and posts the modified copy. Unlike
        // requestVideoById, it appends no rtyp parameter and sets no user-info fields.
        return postJson(JalvilixConfig.getInstance().api.getParam(JalvilixConfig.ApiParam.video.toString())
                        .replace("{{VIDEO_ID}}", "xurl")
                        .replace("{{ANVACK}}", JalvilixConfig.getInstance().anvack),
                obj.toString());
    }

    /**
     * Passes the shared body as the post object, so the fields requestVideoById writes into it
     * persist for later requests.
     */
    public static JSONObject requestVideo(String session) {
        if (!postData.isTimeSynchronized()) {
            syncServerTime();
        }

        return requestVideoById(session, postData);
    }

    /**
     * Returns null both when the network reply is null and when the text is not a JSON object, so
     * callers cannot tell these two failures apart.
     */
    private static JSONObject postJson (String api, String postjson) {
        String data = JalvilixNetwork.wpostString(api, postjson, "application/json; charset=utf-8");

        String jsonString = data;
        if (jsonString == null) {
            return null;
        } else {
            // Strip the JSONP callback wrapper, if present, before parsing
            if (jsonString.startsWith("jalvilixVideoJSONLoaded(")) {
                // For "jalvilixVideoJSONLoaded({...})" this keeps "{...}", the text between the
                // first '(' and the last ')'.
                int start = jsonString.indexOf('(') + 1;
                int fin = jsonString.lastIndexOf(')');
                jsonString = jsonString.substring(start, fin);
            }

            JSONObject json;
            try {
                json = new JSONObject(jsonString);
            } catch (JSONException err) {
                return null;
            }

            return json;
        }
    }

    /**
     * Writes the channel id and either the event id or the upid into the shared body, where they
     * remain for later requests. It then picks the matching metadata template and returns the
     * response string without parsing it.
     */
    public static String fetchEventMetadata(boolean useMcpEvent, String id, String mcpchannelId) {
        if (!postData.isTimeSynchronized()) {
            syncServerTime();
        }

        postData.setValue(AdobeKeys.PostParam.mcp_channel_id, mcpchannelId);
        if (useMcpEvent) {
            // '"' + id turns a null id into the text "null", both here and in the URL below.
            postData.setValue(AdobeKeys.PostParam.mcp_event_id, "" + id);
        } else {
            postData.setValue(AdobeKeys.PostParam.mcp_upid, "" + id);
        }

        String api;
        // The same flag picks the template: event_metadata_by_mcpeventid fills {{MCP_EVENT_ID}},
        // and otherwise event_metadata_by_upid fills {{UPID}}.
        if (useMcpEvent) {
            api = JalvilixConfig.getInstance().api.getParam(JalvilixConfig.ApiParam.event_metadata_by_mcpeventid
                    .toString()).replace("{{MCP_EVENT_ID}}", "" + id);
        } else {
            api = JalvilixConfig.getInstance().api.getParam(JalvilixConfig.ApiParam.event_metadata_by_upid
                    .toString()).replace("{{UPID}}", "" + id);
        }
        api = api.replace("{{ANVACK}}", JalvilixConfig.getInstance().anvack);

        return JalvilixNetwork.wpostString(api, postData.toString(), "application/json; charset=utf-8");
    }

    /**
     * Synchronously check if user is TVE authorized
     *
     * <p>If the request fails, the status is false and the message is null. If the
     * response cannot be parsed, the status is false and the message holds the error.</p>
     *
     * @return A {@code Duple} of Boolean status, and String containing response/error message
     */
    public static Duple<Boolean, String> checkTveAuthorization() {
        String api;

        if (!postData.isTimeSynchronized()) {
            syncServerTime();
        }

        // Unlike requestVideoById, this sets only the MVPD id before posting, not the short token.
        api = JalvilixConfig.getInstance().api.getParam(JalvilixConfig.ApiParam.tve.toString())
                .replace("{{ANVACK}}", JalvilixConfig.getInstance().anvack);

        // Check if configuration has the MVPD user info
        String mvpdId = JalvilixConfig.getInstance().userInfo.getUserInfo(JalvilixConfig.UserInfo.mvpdId);
        if (mvpdId != null) {
            try {
                setAdobePassField(AdobeKeys.AdobeKey.MVPD, mvpdId);
            } catch (Exception err) {
                err.printStackTrace();
                AnvtLog.e(TAG, "Unable to update Adobe Pass MVPD with custom value.");
            }
        }

        // Posts the whole shared body, which holds the MVPD id just written plus any fields left
        // by earlier requests.
        String response = JalvilixNetwork.wpostString(api, postData.toString(), "application/json; charset=utf-8");
        if (response == null) {
            return new Duple<>(false, null);
        }

        try {
            JSONObject jsonResponse = new JSONObject(response);
            boolean tveAuthorized = false;
            try {
                // A missing user object or a missing tve-authorized field leaves the status false,
                // while the response text is still returned.
                tveAuthorized = jsonResponse.getJSONObject("user").getBoolean("tve-authorized");
            } catch (Exception err) {
                // Missing field is treated as not authorized
            }

            return new Duple<>(tveAuthorized, jsonResponse.toString());
        } catch (JSONException err) {
            err.printStackTrace();
            return new Duple<>(false, "Unable to parse response: " + err.getMessage());
        }
    }

    /**
     * An instance method, unlike the other request methods, although it reads only static state.
     */
    public String requestSecKey(String seckey) {
        if (!postData.isTimeSynchronized()) {
            syncServerTime();
        }

        String api = JalvilixConfig.getInstance().api.getParam(JalvilixConfig.ApiParam.seckey.toString());
        try {
            // URL-encodes the key before substituting it, so 'a b/c' is inserted as 'a+b%2Fc'; if
            // encoding fails, {{KEYREF}} stays in the URL.
            api = api.replace("{{KEYREF}}", URLEncoder.encode(seckey, "UTF-8"));
        } catch (UnsupportedEncodingException err) {
            err.printStackTrace();
        }

        api = api.replace("{{ANVACK}}", JalvilixConfig.getInstance().anvack);
        return JalvilixNetwork.wpostString(api, postData.toString(), "application/json; charset=utf-8");
    }

    /**
     * Fetches the configured time endpoint with a GET and stores the difference between server and
     * device seconds in postData. On a missing URL or no reply it returns before setTimeOffset, so
     * postData keeps its earlier offset.
     */
    private static void syncServerTime() {
        serverTimeOffset = 1;
        String sync = JalvilixConfig.getInstance().api.getParam(JalvilixConfig.ApiParam.time.toString());
        if (sync == null) {
            AnvtLog.e(TAG, "Unable to synchronized time with the sync-api, sync server url is not set!");
            return;
        }

        sync = JalvilixNetwork.wgetText(sync.replace("{{ANVACK}}", JalvilixConfig.getInstance().anvack), 3);
        if (sync == null) {
            AnvtLog.e(TAG, "Unable to synchronized time with the sync-api, unable to connect.");
            return;
        }

        try {
            JSONObject timeJson;
            timeJson = new JSONObject(sync);
            // Example: server_time '1000100' with a device clock at 1000000 seconds gives an
            // offset of 100.
            serverTimeOffset = Integer.parseInt(timeJson.getString("server_time")) - (int)(System.currentTimeMillis() / 1000L);
        } catch (JSONException er) {
            AnvtLog.e(TAG, "Unable to synchronized time with the sync-api, unable parse response.");
        }

        // A JSON parse failure still reaches this line, so postData receives the reset value 1
        // instead of keeping an older offset.
        postData.setTimeOffset(serverTimeOffset);
    }

    /**
     * Writes straight into the shared body, so the value goes out with every later request that
     * posts postData; it throws if create has never succeeded.
     */
    public static void setAdobePassField(AdobeKeys.AdobeKey key, String val) {
        postData.setValue(key, val);
    }

    /**
     * Same shared-body write as setAdobePassField, keyed by a PostParam instead of an AdobeKey.
     */
    public static void setPostParam(AdobeKeys.PostParam param, String value) {
        postData.setValue(param, value);
    }

    /**
     * Acts only on HANDLE_CONFIG_COMMAND with the command updateAdobeParameters, matched without
     * regard to case. It copies the ERR_MSG entry from the commandExtra bundle into the shared
     * body and returns false in every case.
     */
    @Override
    public boolean onInternalEvent(JalvilixEvents.InternalEvent event, Bundle bundle) {
        if (event == JalvilixEvents.InternalEvent.HANDLE_CONFIG_COMMAND) {
            String command = bundle.getString("command");
            if (command == null)
                return false;
            if (command.equalsIgnoreCase("updateAdobeParameters")) {
                Bundle eventData = bundle.getBundle("commandExtra");
                if (eventData == null)
                    return false;

                String errMsg = eventData.getString(AdobeKeys.AdobeKey.ERR_MSG.toString());
                if (errMsg != null) {
                    setAdobePassField(AdobeKeys.AdobeKey.ERR_MSG, errMsg);
                }
            }
        }
        return false;
    }

    /**
     * Clears the MVPD field to an empty string when the user is reported as not authenticated, and
     * sets it from the mvpdId extra on an authentication event.
     */
    @Override
    public boolean onDataEvent(JalvilixGlobals.DataEvent event, String listenerId, Bundle eventData) {
        if (event == JalvilixGlobals.DataEvent.ADOBEPASS_USER_NOT_AUTHENTICATED) {
            setAdobePassField(AdobeKeys.AdobeKey.MVPD, "");
        } else if (event == JalvilixGlobals.DataEvent.ADOBEPASS_AUTHN_MVPDID) {
            setAdobePassField(AdobeKeys.AdobeKey.MVPD, eventData.getString("mvpdId"));
        }

        return false;
    }

}
