package com.jalvilix.androidsdk.integration;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JalvilixPlaybackOptions contains optional parameters for the user to pass when loading a video
 * or through updatePlaybackOptions() of the Video API.
 * <p>
 */

public class JalvilixPlaybackOptions {
    /**
     * Final fields are always present, so callers set values on them directly rather than
     * replacing them.
     */
    public final JalvilixPlaybackOptionsContentInfo contentInfo = new JalvilixPlaybackOptionsContentInfo();
    public final JalvilixPlaybackOptionsVideoInfo videoInfo = new JalvilixPlaybackOptionsVideoInfo();
    /**
     * Not final, so it can be replaced or set to null; toString() then writes whatever object or
     * null it holds.
     */
    public JSONObject customData;

    /**
     * Private so that instances come only from getInstance(), each with its own empty customData.
     */
    private JalvilixPlaybackOptions() {
        customData = new JSONObject();
    }

    /**
     * This method is used to get a new instance of JalvilixPlaybackOptions.
     *
     * @return
     */
    public static JalvilixPlaybackOptions getInstance() {
        // Each call returns a fresh options object; nothing is shared or cached between loads.
        return new JalvilixPlaybackOptions();
    }

    /**
     * Produces the JSON form of all options, with keys contentInfo, videoInfo and customData.
     */
    @Override
    public String toString() {
        String temp = "";
        JSONObject jalvilixPlayoutOptsRootJson = new JSONObject();
        JSONObject contentInfoJson = new JSONObject();
        JSONObject videoInfoJson = new JSONObject();

        try {
            contentInfoJson.put("description", contentInfo.description);
            contentInfoJson.put("title", contentInfo.title);
            jalvilixPlayoutOptsRootJson.put("contentInfo", contentInfoJson);

            // startFromInSec defaults to 0, which means start from the beginning.
            videoInfoJson.put("startFromInSec", videoInfo.startFromInSec);
            videoInfoJson.put("isMute", videoInfo.isMute);
            jalvilixPlayoutOptsRootJson.put("videoInfo", videoInfoJson);

            jalvilixPlayoutOptsRootJson.put("customData", customData);

            // indenting/pretty-fying the json output by "1"
            temp = jalvilixPlayoutOptsRootJson.toString(1);
        } catch (JSONException jsonEx) {
            // On a JSON error the result is an empty string, never null.
            temp = "";
        }
        return temp;
    }

    /**
     * Inner, non-static class, so it can only be created through an enclosing
     * JalvilixPlaybackOptions.
     */
    public class JalvilixPlaybackOptionsVideoInfo {
        /**
         * Allows for an optional starting from point measured in seconds
         */
        public long startFromInSec = 0;

        /**
         * Allows for an optional muted value upon the start of playback.
         */
        public boolean isMute = false;
    }

    /**
     * Both fields default to empty strings, so toString() never writes null for them unless a
     * caller sets null.
     */
    public class JalvilixPlaybackOptionsContentInfo {
        public String description = "";
        public String title = "";
    }
}
