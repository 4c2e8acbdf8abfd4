/*
 * Keeps the video, chapter and ad heartbeat metadata maps built from the heartbeat config in
 * JalvilixConfig, resolved against the latest derived_metadata object. onDataEvent receives
 * video-load and program-metadata events, swaps in the new derived_metadata and calls
 * refreshMetadata, which rebuilds each map through parseMetadata. Config values are either keys
 * into derived_metadata or macro strings expanded by the MacroManager singleton. The getters
 * expand macros again, merge extraMetadata and hand out copies. resolveField applies the same
 * lookup-then-expand rule to a single config field, with a fallback.
 */
package com.jalvilix.androidsdk.data.heartbeat;

import android.os.Bundle;

import com.jalvilix.androidsdk.data.api.MacroManager;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.util.AnvtLog;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class DefaultHeartbeatMetadataManager implements JalvilixGlobals.JalvilixDataEventListener {

    /**
     * Each map holds output keys from the config mapped to their resolved values; refreshMetadata
     * replaces these maps whole whenever derived_metadata changes.
     */
    private HashMap<String, String> videoMetadata;
    private HashMap<String, String> chapterMetadata;
    private HashMap<String, String> adMetadata;
    /**
     * Merged into each map by expandMacros after macro expansion, overwriting keys of the same
     * name with its raw string values; nothing in this class assigns it, so it stays null unless
     * set from elsewhere.
     */
    protected JSONObject extraMetadata;

    private static final String provider = "Jalvilix";
    private static final String osName = "Mobile Operating System";
    private static final String deviceType = "Mobile";
    private static final String networkType = "Network";
    private static final String appName = "JalvilixRefApp";
    private static final String logTag = "DefaultAdobeHeartCustomMetadataManager";
    /**
     * Latest derived_metadata from a video or program event; it starts empty, so lookups made
     * before any event simply miss.
     */
    private JSONObject derivedMetadata;

    /**
     * Uses the config field's value as a derived_metadata key when that key exists, otherwise as
     * literal text, then expands macros; e.g. value "show" with derived {"show":"News"} yields
     * "News", while an empty expansion yields fallback.
     */
    public String resolveField(JalvilixConfig.HeartbeatFields heartbeatField, String fallback){
        String field = heartbeatField.getValue();

        if (field != null && field.length()!=0) {
            String derivedField = derivedMetadata.optString(field, null);
            if (derivedField != null) {
                field = derivedField;
            }

            if(MacroManager.getInstance() == null){
                return field;
            }else{
                // replaceMacros runs twice here, once for the emptiness test and once for the
                // returned value.
                return MacroManager.getInstance().replaceMacros(field).isEmpty()? fallback :
                        MacroManager.getInstance().replaceMacros(field);
            }

        }

        // A null or empty config value goes straight to fallback without consulting
        // derived_metadata.
        return fallback;
    }

    public DefaultHeartbeatMetadataManager() {
        derivedMetadata = new JSONObject();
        videoMetadata = new HashMap<String, String>();
        chapterMetadata = new HashMap<String, String>();
        adMetadata = new HashMap<String, String>();
        AnvtLog.d(logTag, "Creating default custom handler.");
    }


    public String getDeviceType() {
        return deviceType;
    }

    public String getAppName() {
        return appName;
    }

    public String getNetworkType() {
        return networkType;
    }

    /**
     * Each getter expands macros in place on the stored map before copying it, so later edits to
     * the returned map do not reach this object.
     */
    public HashMap<String, String> getVideoMetadata() {
        expandMacros(videoMetadata);
        return new HashMap<>(videoMetadata);
    }

    public HashMap<String, String> getChapterMetadata() {
        expandMacros(chapterMetadata);
        return new HashMap<>(chapterMetadata);
    }

    public HashMap<String, String> getAdMetadata() {
        expandMacros(adMetadata);
        return new HashMap<>(adMetadata);
    }

    private void expandMacros(HashMap<String, String> map) {
        MacroManager macroManager = MacroManager.getInstance();

        if (map != null) {
            // Putting an existing key only replaces its value, so the map is not structurally
            // modified during keySet iteration.
            for (String key : map.keySet()) {
                String metaValue = map.get(key);
                if (macroManager != null) {
                    map.put(key, macroManager.replaceMacros(metaValue));
                } else {
                    map.put(key, metaValue);
                }
            }
        }

        // These entries are added after expansion, so they win over config-derived keys and are
        // not macro-expanded.
        if (extraMetadata != null) {
            Iterator<String> iter = extraMetadata.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                String metaValue = extraMetadata.optString(key);
                map.put(key, metaValue);
            }
        }

    }


    /**
     * Builds one output map from a config object whose values are either derived_metadata keys or
     * macro strings; e.g. {"showName":"series"} with derived {"series":"Evening"} gives
     * {"showName":"Evening"}.
     */
    private HashMap<String, String> parseMetadata(JSONObject heartConfigParams) {
        HashMap<String, String> metaDataHash = new HashMap<>();
        MacroManager macroManager = MacroManager.getInstance();
        Iterator<String> iter;
        iter = heartConfigParams.keys();
        // Without a MacroManager nothing is resolved, and the map the caller stores ends up empty.
        if (macroManager == null) {
            AnvtLog.e(logTag, "MacroManager is null");
            return metaDataHash;
        }
        while (iter.hasNext()) {
            String metaKey = iter.next();
            String metaValue = heartConfigParams.optString(metaKey);

            String derivedValue = derivedMetadata.optString(metaValue, null);
            if (derivedValue != null) {
                metaValue = derivedValue;
            }

            // Entries whose value is empty after the derived lookup are dropped, so the key is
            // absent rather than blank.
            if (metaValue.length() == 0) {
                continue;
            }
            metaValue = macroManager.replaceMacros(metaValue);
            metaDataHash.put(metaKey, metaValue);
        }
        return metaDataHash;
    }

    /**
     * Clearing first means a context whose config is missing, or whose tracking flag is off, ends
     * up empty instead of keeping values from the previous video.
     */
    private void refreshMetadata() {
        adMetadata.clear();
        videoMetadata.clear();
        chapterMetadata.clear();
        if (JalvilixConfig.getInstance().heartbeat.mVideoContextData != null) {
            videoMetadata = parseMetadata(JalvilixConfig.getInstance().heartbeat.mVideoContextData);
        }

        // Chapter and ad maps also need their tracking flag enabled in the heartbeat config.
        if (JalvilixConfig.getInstance().heartbeat.mChapterContextData != null && JalvilixConfig.getInstance().heartbeat.mIsChapterTrackingEnabled) {
            chapterMetadata = parseMetadata(JalvilixConfig.getInstance().heartbeat.mChapterContextData);
        }

        if (JalvilixConfig.getInstance().heartbeat.mAdContextData != null && JalvilixConfig.getInstance().heartbeat.mIsAdTrackingEnabled) {
            adMetadata = parseMetadata(JalvilixConfig.getInstance().heartbeat.mAdContextData);
        }
    }


    @Override
    public boolean onDataEvent(JalvilixGlobals.DataEvent dataEvent, String errString, Bundle bundle) {
        // A new video without derived_metadata rebuilds the maps with none. Program metadata only
        // takes effect when derived_metadata is present; otherwise the previous derived values and
        // maps stay in place.
        if (dataEvent == JalvilixGlobals.DataEvent.VIDEO_LOAD_SUCCESS) {
            try {
                // A JSONException here skips the swap and the refresh, leaving the previous
                // derived values and maps in place.
                JSONObject videoObject = new JSONObject(bundle.getString("videoJson"));
                final JSONObject derivedMetadata;
                if (videoObject.optJSONObject("derived_metadata") != null) {
                    derivedMetadata = videoObject.optJSONObject("derived_metadata");
                } else {
                    // Falling back to an empty object means a video with no derived_metadata still
                    // triggers refreshMetadata.
                    derivedMetadata = new JSONObject();
                }
                if (derivedMetadata != null) {
                    // Only the reference swap is synchronized; refreshMetadata runs outside the
                    // lock.
                    synchronized (this) {
                        this.derivedMetadata = derivedMetadata;
                    }
                    refreshMetadata();
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        } else if (dataEvent == JalvilixGlobals.DataEvent.NEW_PROGRAM_METADATA) {
            try {
                JSONObject object = new JSONObject(bundle.getString("metaDataString"));
                // Program payloads may wrap their fields in an "event" object; otherwise the top
                // level is used.
                if (object.optJSONObject("event") != null) {
                    object = object.optJSONObject("event");
                }
                final JSONObject derivedMetadata;
                if (object.optJSONObject("derived_metadata") != null) {
                    derivedMetadata = object.optJSONObject("derived_metadata");
                } else {
                    derivedMetadata = null;
                }
                if (derivedMetadata != null) {
                    synchronized (this) {
                        this.derivedMetadata = derivedMetadata;
                    }
                    refreshMetadata();
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        // Always false, for both handled and ignored events.
        return false;
    }

}
