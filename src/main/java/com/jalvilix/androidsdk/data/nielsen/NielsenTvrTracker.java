/*
 * Forwards player, data and ID3 events to a Nielsen AppSdk instance for TVR measurement. The
 * constructor creates the SDK from the TVR config section. VIDEO_LOAD_SUCCESS and
 * NEW_PROGRAM_METADATA fill the inner ChannelMetadataState with a channel name and with metadata
 * mapped from the video's derived_metadata; the latter also restarts the SDK around the update.
 * startSdk and stopSdk keep sdkStarted matched to the play and stop calls. While started,
 * playheads are reported in seconds and Nielsen ID3 tags are passed on; if it is still stopped
 * more than 15 seconds after the last load, the next playhead starts it.
 */
package com.jalvilix.androidsdk.data.nielsen;

import android.content.Context;
import android.os.Bundle;

import com.jalvilix.androidsdk.data.analytics.EmptyNielsenHandler;
import com.jalvilix.androidsdk.data.analytics.NielsenEventHandler;
import com.jalvilix.androidsdk.data.api.MacroManager;
import com.jalvilix.androidsdk.data.JalvilixEvents;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.nielsen.app.sdk.AppSdk;
import com.nielsen.app.sdk.IAppNotifier;

import java.lang.ref.WeakReference;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports playback to Nielsen (TVR) through the Nielsen App SDK, with channel metadata
 * mapped from the video's derived metadata.
 */
public class NielsenTvrTracker extends EmptyNielsenHandler implements IAppNotifier {

    /**
     * Time after the last VIDEO_LOAD_SUCCESS after which a playhead arriving while stopped calls
     * startSdk.
     */
    private static final long PLAYHEAD_TIMEOUT_MS = 15 * 1000;

    private final static String TAG = "c";

    private final WeakReference<Context> contextRef;

    /**
     * Set only on VIDEO_LOAD_SUCCESS; it is 0 before that, so the timeout check passes on the
     * first playhead if no load was seen.
     */
    private long lastEventTime;
    private ChannelMetadataState metadata = new ChannelMetadataState();
    private AppSdk nielsenSdk;
    /**
     * True between play and stop; gates playhead reports and ID3 forwarding.
     */
    private boolean sdkStarted = false;

    private class ChannelMetadataState {
        //channelInfo is passed to play, channelMetadata to loadMetadata
        private String channelInfo = "";
        private String channelMetadata = "";
        private void setChannelInfo(String channel) {
            channelInfo = "{ \"channelName\" : \"" + channel + "\" }";
        }
        /**
         * Parses the video JSON and maps its derived_metadata object; if that object or the config
         * mapping is absent, or parsing fails, channelMetadata keeps its earlier value.
         */
        private void mapDerivedMetadata(final String bundle) {
            try {
                JSONObject bundleJson = new JSONObject(bundle);
                JSONObject metaDerivedMetadata = bundleJson.optJSONObject("derived_metadata");
                if((metaDerivedMetadata != null) && (JalvilixConfig.getInstance().nielsenTVR.mMappingData != null)) {
                    buildMetadata(metaDerivedMetadata, JalvilixConfig.getInstance().nielsenTVR.mMappingData);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * For each mapping key, the mapped value names a derived-metadata field. That field's
         * value is used if non-empty; otherwise the mapped value itself is kept as a literal.
         * Macros are then replaced. Example: mapping {"program":"title","type":"vod"} with derived
         * {"title":"News"} gives program "News" and type "vod", before macro replacement.
         */
        private void buildMetadata (JSONObject derivedMetaData, JSONObject mappingData) {

            MacroManager macroManager = MacroManager.getInstance();
            Iterator<String> mappingKeys = mappingData.keys();
            String mappedData;

            // A null manager returns early and leaves channelMetadata as it was.
            if(macroManager == null) {
                AnvtLog.e(TAG, "MacroManager is null");
                return;
            }

            JSONObject mappedDataJson = new JSONObject();

            while (mappingKeys.hasNext()) {
                String mappingKey = mappingKeys.next();
                mappedData = mappingData.optString(mappingKey);

                // Keys whose mapped value is empty are left out of the result.
                if(mappedData != null && !mappedData.isEmpty()) {
                    String metaData = derivedMetaData.optString(mappedData);
                    if (metaData != null && !metaData.isEmpty()) {
                        mappedData = metaData;
                    }
                    try {
                        mappedDataJson.put(mappingKey, macroManager.replaceMacros(mappedData));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Replaces the whole string, so keys that are no longer mapped drop out.
            channelMetadata = mappedDataJson.toString();
        }
    }

    public NielsenTvrTracker(Context context) {
        contextRef = new WeakReference<>(context);
        createSdk();
    }

    private void createSdk() {
        if (contextRef == null || contextRef.get() == null) {
            AnvtLog.e(TAG, "Invalid context has been passed!");
            return;
        }

        Context context = contextRef.get();

        // Builds the AppSdk config JSON from the TVR section; its keys appName, appVersion and
        // appId are camel-case, unlike the DCR tracker's.
        String config = "{\"appName\":\"" + JalvilixConfig.getInstance().nielsenTVR.getParam(JalvilixConfig.NielsenParam.app_name.toString()) + "\"," +
            "\"appVersion\":\"" + JalvilixConfig.getInstance().nielsenTVR.getParam(JalvilixConfig.NielsenParam.app_version.toString()) + "\"," +
            "\"sfcode\":\"" + JalvilixConfig.getInstance().nielsenTVR.getParam(JalvilixConfig.NielsenParam.sf_code.toString()) + "\"," +
            "\"appId\":\"" + JalvilixConfig.getInstance().nielsenTVR.getParam(JalvilixConfig.NielsenParam.app_id.toString()) + "\"}";

        AnvtLog.d(TAG, "Nielsen Config: " + config);
        nielsenSdk = new AppSdk(context, config, this);

        // An invalid SDK is kept and only logged, so later calls still reach it.
        if (! nielsenSdk.isValid()) {
            AnvtLog.e(TAG, "Failed in creating the App SDK framework");
        }
    }

    @Override
    public boolean onDataEvent(JalvilixGlobals.DataEvent event, String eventData, Bundle bundle) {
        if (event == JalvilixGlobals.DataEvent.VIDEO_LOAD_SUCCESS) {
            // Starts the 15 s window after which a playhead starts the SDK if nothing else has.
            lastEventTime = System.currentTimeMillis();
            // The channel name comes from mcpid here, and from the event's upload_id on new
            // program metadata.
            metadata.setChannelInfo(bundle.getString("mcpid"));
            metadata.mapDerivedMetadata(bundle.getString("videoJson"));
        } else if (event == JalvilixGlobals.DataEvent.NEW_PROGRAM_METADATA) {
            stopSdk();
            try {
                // The event object serves both as the channel source and as the video passed to
                // mapping; a parse failure keeps the old metadata, and startSdk still runs.
                JSONObject video = new JSONObject(bundle.getString("metaDataString")).getJSONObject("event");
                metadata.setChannelInfo(video.getString("upload_id"));
                metadata.mapDerivedMetadata(video.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            startSdk();
        }
        return false;
    }

    @Override
    public boolean onInternalEvent(JalvilixEvents.InternalEvent event, Bundle bundle) {
        if (event == JalvilixEvents.InternalEvent.EVENT_NEW_METADATA && sdkStarted && nielsenSdk != null) {
            byte[] id3Bytes = bundle.getByteArray("metadata");
            if (id3Bytes != null) {
                String id3Data = new String(id3Bytes);
                if (id3Data.startsWith("www.nielsen.com")) {
                    AnvtLog.d(TAG, "Nielsen ID3 data is " + id3Data);
                    nielsenSdk.sendID3(id3Data);
                }
            }
        }
        return false;
    }

    @Override
    public boolean onVideoEvent(JalvilixGlobals.VideoEvent event, Bundle bundle) {
        // VIDEO_STARTED is not handled; starting comes from a resume, new program metadata or the
        // playhead timeout.
        if (event == JalvilixGlobals.VideoEvent.VIDEO_RESUMED) {
            startSdk();
        } else if (event == JalvilixGlobals.VideoEvent.VIDEO_ENDED || event == JalvilixGlobals.VideoEvent.VIDEO_PLAYLIST_COMPLETED ||
            event == JalvilixGlobals.VideoEvent.VIDEO_PAUSED || event == JalvilixGlobals.VideoEvent.VIDEO_PLAYBACK_ERROR) {
            stopSdk();
        } else if (event == JalvilixGlobals.VideoEvent.VIDEO_PLAYHEAD) {
            if (sdkStarted && nielsenSdk != null) {
                // Bundle times are in milliseconds; the SDK is fed seconds, as by the DCR tracker.
                long playhead = (bundle.containsKey("ots") ? bundle.getLong("ots") : bundle.getLong("ts")) / 1000;
                // Example: an ots of 90500 ms, preferred over ts when present, reports 90.
                nielsenSdk.setPlayheadPosition(playhead);
            } else if (System.currentTimeMillis() - lastEventTime > PLAYHEAD_TIMEOUT_MS) {
                //Not started yet although the video loaded long enough ago
                startSdk();
            }
        }
        return false;
    }

    /**
     * Opt-out handling: a get wraps the SDK's URL as {"optOutUrl": url}, or returns null when
     * there is none; a set forwards the URL to userOptOut and returns null.
     */
    @Override
    public JSONObject handleNielsenRequest(NielsenEventHandler.NielsenUrlType type, JSONObject bundle) {
        if (type == NielsenEventHandler.NielsenUrlType.NIELSEN_GET_OPT_OUT_URL) {
            //If it's a get type request, return the string for the optOutUrl
            String url = nielsenSdk.userOptOutURLString();
            if (url == null) {
                // nielsenSdk didn't have a optOutUrl
                return null;
            }
            JSONObject json = new JSONObject();
            try {
                json.put("optOutUrl", url);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
            //If it's a set type request, take the string and set it in the nielsenSdk
        } else if (type == NielsenEventHandler.NielsenUrlType.NIELSEN_SET_OPT_OUT_URL && bundle.has("optOutUrl")) {
            try {
                String optOutUrl = bundle.getString("optOutUrl");
                nielsenSdk.userOptOut(optOutUrl);
                // For this opt-out value the current channel metadata is reloaded right after
                // userOptOut, even if the SDK is not started.
                if(optOutUrl.equals("nielsenappsdk://0")) {
                    AnvtLog.d(TAG, "channelMetadata: " + metadata.channelMetadata);
                    nielsenSdk.loadMetadata(metadata.channelMetadata);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * SDK callbacks are received but ignored.
     */
    @Override
    public void onAppSdkEvent(long contentID, int errCode, String errMssg) {
    }

    private void startSdk() {
        // Returns without effect if already started or if the SDK was not created; otherwise play
        // runs before loadMetadata.
        if (sdkStarted || nielsenSdk == null) return;
        AnvtLog.d(TAG, "Nielsen starting! channelInfo:" + metadata.channelInfo +
            " channelMetadata:" + metadata.channelMetadata);
        nielsenSdk.play(metadata.channelInfo);
        nielsenSdk.loadMetadata(metadata.channelMetadata);
        sdkStarted = true;
    }

    private void stopSdk() {
        // Always ends with sdkStarted false; stop is sent only after a play.
        if (nielsenSdk == null) return;
        if (sdkStarted) {
            AnvtLog.d(TAG, "Nielsen stopping! channelInfo:" + metadata.channelInfo +
                " channelMetadata:" + metadata.channelMetadata);
            nielsenSdk.stop();
        }
        sdkStarted = false;
    }
}
