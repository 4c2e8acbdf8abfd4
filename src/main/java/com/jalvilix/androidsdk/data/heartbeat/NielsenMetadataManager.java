/*
 * Builds the Nielsen content, ad and channel maps that the heartbeat integration reads, from the
 * heartbeatNielsen section of JalvilixConfig and the derived_metadata of the current video.
 * onDataEvent parses the video JSON on load, or the "event" object of new program metadata, and
 * passes it to populateMetadata, which replaces all three maps together. Each configurable field
 * names a derived_metadata key whose value resolveParam macro-expands, with a fixed fallback when
 * that comes out empty. The getters return the stored maps themselves, which stay null until the
 * first successful populate.
 */
package com.jalvilix.androidsdk.data.heartbeat;

import android.os.Bundle;

import com.jalvilix.androidsdk.data.analytics.EmptyNielsenHandler;
import com.jalvilix.androidsdk.data.api.MacroManager;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.util.AnvtLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NielsenMetadataManager extends EmptyNielsenHandler {
    private static final String TAG = "e";
    private Map<String, Object> contentMetadata;
    private Map<String, Object> adMetadata;
    private Map<String, Object> channelInfo;

    @Override
    public boolean onDataEvent(JalvilixGlobals.DataEvent dataEvent, String error, Bundle extras) {
        if (dataEvent == JalvilixGlobals.DataEvent.VIDEO_LOAD_SUCCESS) {
            try {
                JSONObject videoObject = new JSONObject(extras.getString("videoJson"));
                populateMetadata(videoObject);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        } else if (dataEvent == JalvilixGlobals.DataEvent.NEW_PROGRAM_METADATA) {
            try {
                // getJSONObject throws when "event" is missing; the catch then leaves the previous
                // maps untouched.
                JSONObject videoObject = new JSONObject(extras.getString("metaDataString")).getJSONObject("event");
                populateMetadata(videoObject);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        // Always false, whichever event arrives.
        return false;
    }

    /**
     * Returns the live map, not a copy; a later event assigns a new map to the field rather than
     * editing this one.
     */
    public Map<String, Object> getContentMetadata() {
        return contentMetadata;
    }

    public Map<String, Object> getAdMetadata() {
        return adMetadata;
    }

    public Map<String, Object> getChannelInfo() {
        return channelInfo;
    }

    private void populateMetadata(JSONObject videoJson) {
        MacroManager macroManager = MacroManager.getInstance();

        // Returning early keeps the previous maps, or null ones if no load has succeeded yet.
        if(macroManager == null){
            AnvtLog.e(TAG,"MacroManager is null");
            return;
        }
        JSONObject derivedMetadata = videoJson.optJSONObject("derived_metadata");

        if(derivedMetadata == null){
            AnvtLog.e(TAG,"Derived Metadata is null");
            // With an empty object every resolveParam lookup reads an empty string, so each field
            // gets its fallback unless expanding the empty string yields text.
            derivedMetadata = new JSONObject();
        }
        JalvilixConfig.HeartbeatNielsenConfig nielsenConfig = JalvilixConfig.getInstance().heartbeat.heartbeatNielsen;

        contentMetadata = new HashMap<>();
        contentMetadata.put("type", "content");
        // Every content field except vcid resolves through derived_metadata and macros, with the
        // literal shown as fallback; e.g. a missing assetid key yields "assetid".
        contentMetadata.put("assetid", resolveParam(macroManager, derivedMetadata, nielsenConfig.getParam(JalvilixConfig.HeartbeatNielsenParams.assetID.toString()), "assetid"));
        contentMetadata.put("program", resolveParam(macroManager, derivedMetadata, nielsenConfig.getParam(JalvilixConfig.HeartbeatNielsenParams.program.toString()),"program"));
        contentMetadata.put("title", resolveParam(macroManager, derivedMetadata, nielsenConfig.getParam(JalvilixConfig.HeartbeatNielsenParams.title.toString()),"title"));
        contentMetadata.put("length", resolveParam(macroManager, derivedMetadata, nielsenConfig.getParam(JalvilixConfig.HeartbeatNielsenParams.length.toString()),"length"));
        contentMetadata.put("segA", resolveParam(macroManager, derivedMetadata, nielsenConfig.getParam(JalvilixConfig.HeartbeatNielsenParams.title.toString()),"title"));
        contentMetadata.put("segB", resolveParam(macroManager, derivedMetadata, nielsenConfig.getParam(JalvilixConfig.HeartbeatNielsenParams.segB.toString()),"segB"));
        contentMetadata.put("segC", resolveParam(macroManager, derivedMetadata, nielsenConfig.getParam(JalvilixConfig.HeartbeatNielsenParams.segC.toString()),"segC"));
        contentMetadata.put("adloadtype", resolveParam(macroManager, derivedMetadata, nielsenConfig.getParam(JalvilixConfig.HeartbeatNielsenParams.adLoadType.toString()),"2"));
        contentMetadata.put("airdate", resolveParam(macroManager, derivedMetadata, nielsenConfig.getParam(JalvilixConfig.HeartbeatNielsenParams.airDate.toString()),"airdate"));
        contentMetadata.put("isfullepisode", resolveParam(macroManager, derivedMetadata, nielsenConfig.getParam(JalvilixConfig.HeartbeatNielsenParams.isFullEpisode.toString()),"isfullepisode"));
        // vcid, like channelName below, is copied straight from the config with no derived lookup
        // or macro expansion.
        contentMetadata.put("vcid", nielsenConfig.getParam(JalvilixConfig.HeartbeatNielsenParams.vcID.toString()));

        AnvtLog.d(TAG,"Heartbeat Nielsen metadataInfo is:"+ contentMetadata.toString());

        adMetadata = new HashMap<>();
        adMetadata.put("type", "ad");
        // The ad asset id resolves the same config parameter as the content asset id, so both maps
        // carry the same value.
        adMetadata.put("assetid", resolveParam(macroManager, derivedMetadata, nielsenConfig.getParam(JalvilixConfig.HeartbeatNielsenParams.assetID.toString()),"assetid"));

        AnvtLog.d(TAG,"Heartbeat Nielsen adMetadataInfo is:"+ adMetadata.toString());

        channelInfo = new HashMap<>();
        channelInfo.put("channelName", nielsenConfig.getParam(JalvilixConfig.HeartbeatNielsenParams.channel.toString()));

        AnvtLog.d(TAG,"Heartbeat Nielsen channelInfo is:"+ channelInfo.toString());
    }

    //Resolve Params(Macros) resolution for Nielsen metadata & param
    private String resolveParam(MacroManager macroManager, JSONObject derivedMetadata, String param,String  fallback){
        // Looks param up in derived_metadata, where a missing key gives an empty string, expands
        // macros in the result, and returns fallback when that is null or empty; e.g. param "ep"
        // gives "Pilot" with {"ep":"Pilot"} and gives fallback with {}.
        String resolvedParam = macroManager.replaceMacros(derivedMetadata.optString(param));
        return  (resolvedParam!=null && !resolvedParam.isEmpty())?resolvedParam:fallback;
    }
}
