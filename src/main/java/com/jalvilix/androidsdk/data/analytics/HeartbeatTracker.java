/*
 * Reports video playback to a heartbeat MediaTracker. Data, video and internal SDK events are
 * mapped to a PlaybackEventKind, and track turns each kind into tracker calls through the switch
 * value PlaybackEventSwitchMap gives it. The flags sessionOpen, inAd and seeking carry state
 * between events. A session opens on the first play after a video loads and ends on play end or on
 * the next load; every event with a switch value above 2 is dropped while no session is open.
 * Session and ad metadata come from the superclass, merged with the Nielsen metadata.
 */
package com.jalvilix.androidsdk.data.analytics;

import android.os.Bundle;

import com.jalvilix.androidsdk.data.JalvilixEvents;
import com.jalvilix.androidsdk.data.analytics.PlaybackEventType.PlaybackEventKind;
import com.jalvilix.androidsdk.data.heartbeat.DefaultHeartbeatMetadataManager;
import com.jalvilix.androidsdk.data.heartbeat.NielsenMetadataManager;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.util.AnvtLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import heartbeat.MediaTracker;

/**
 * The heartbeat plugin's handler: turns the SDK's events into playback moments
 * (PlaybackEventType) and reports each one, switching through PlaybackEventSwitchMap, to the
 * heartbeat library with the metadata it keeps as a DefaultHeartbeatMetadataManager and the
 * Nielsen metadata of the NielsenMetadataManager.
 */
public class HeartbeatTracker extends DefaultHeartbeatMetadataManager implements NielsenEventHandler {
    private static final String TAG = "HeartbeatTracker";

    /**
     * Source of the Nielsen content and ad metadata merged into session start and ad start.
     */
    private final NielsenMetadataManager nielsenMetadata;
    private final MediaTracker tracker = new MediaTracker();
    /**
     * The loaded video's JSON, or an empty object when it could not be parsed, so optString
     * lookups then give empty strings.
     */
    private JSONObject video = new JSONObject();
    /**
     * True from the session start sent on play until the session end; track uses it to gate every
     * event that is not session init or play.
     */
    private boolean sessionOpen;
    /**
     * Set on ad pod or ad start and cleared on AD_STOPPED. It decides whether a content start
     * means an ad break ended.
     */
    private boolean inAd;
    /**
     * Set on seek start, so that the next playhead reports the seek end.
     */
    private boolean seeking;

    public HeartbeatTracker(NielsenMetadataManager nielsenMetadata) {
        this.nielsenMetadata = nielsenMetadata;
    }

    @Override
    public boolean onDataEvent(JalvilixGlobals.DataEvent event, String message, Bundle bundle) {
        // The superclass handles the event first, so its metadata is current before a session can
        // start from this load.
        super.onDataEvent(event, message, bundle);
        if (event == JalvilixGlobals.DataEvent.VIDEO_LOAD_SUCCESS) {
            try {
                // A missing or unparsable "videoJson" leaves an empty object rather than the
                // previous video's data.
                video = new JSONObject(bundle.getString("videoJson"));
            } catch (JSONException | NullPointerException e) {
                video = new JSONObject();
            }
            // Each successful load ends any open session and resets the flags; the new session
            // waits for PLAY.
            track(PlaybackEventKind.SESSION_INIT, bundle);
        }
        return false;
    }

    @Override
    public boolean onVideoEvent(JalvilixGlobals.VideoEvent event, Bundle bundle) {
        PlaybackEventKind kind = null;
        switch (event) {
            case VIDEO_STARTED: kind = PlaybackEventKind.PLAY; break;
            case VIDEO_PAUSED: kind = PlaybackEventKind.PAUSE; break;
            case VIDEO_RESUMED: kind = PlaybackEventKind.RESUME; break;
            case VIDEO_ENDED: kind = PlaybackEventKind.PLAY_END; break;
            case VIDEO_PLAYBACK_ERROR: kind = PlaybackEventKind.ERROR; break;
            case VIDEO_BUFFERING_STARTED: kind = PlaybackEventKind.BUFFER_START; break;
            case VIDEO_BUFFERING_COMPLETED: kind = PlaybackEventKind.BUFFER_END; break;
            case VIDEO_BITRATE_CHANGED: kind = PlaybackEventKind.BITRATE_SWITCHED; break;
            case STREAMINFO_ADPOD_STARTED: kind = PlaybackEventKind.AD_LOADED; break;
            case STREAMINFO_AD_STARTED: kind = PlaybackEventKind.AD_STARTED; break;
            // A content start counts as the end of an ad break only while an ad is playing;
            // otherwise it is ignored.
            case STREAMINFO_CONTENT_STARTED: kind = inAd ? PlaybackEventKind.AD_STOPPED : null; break;
            // Playheads are ignored except the first one after a seek start, which closes the
            // seek.
            case VIDEO_PLAYHEAD: kind = seeking ? PlaybackEventKind.SEEK_END : null; break;
            default: break;
        }
        if (kind != null) track(kind, bundle);
        return false;
    }

    @Override
    public boolean onInternalEvent(JalvilixEvents.InternalEvent event, Bundle bundle) {
        PlaybackEventKind kind = null;
        switch (event) {
            case EVENT_AD_25_PERCENT: kind = PlaybackEventKind.AD_FIRST_QUART; break;
            case EVENT_AD_50_PERCENT: kind = PlaybackEventKind.AD_MID_POINT; break;
            case EVENT_AD_75_PERCENT: kind = PlaybackEventKind.AD_THIRD_QUART; break;
            case EVENT_AD_COMPLETE: kind = PlaybackEventKind.AD_COMPLETE; break;
            case EVENT_SEEK_STARTED: kind = PlaybackEventKind.SEEK_START; break;
            case EVENT_USER_DATA:
                // The app's customData "heartbeat" object is added to every metadata map.
                try {
                    // Each user-data event replaces the superclass's extra metadata. A missing or
                    // unparsable userData, or one with no "heartbeat" object, sets it to null.
                    extraMetadata = new JSONObject(bundle.getString("userData")).optJSONObject("heartbeat");
                } catch (JSONException | NullPointerException e) {
                    extraMetadata = null;
                }
                break;
            default: break;
        }
        if (kind != null) track(kind, bundle);
        return false;
    }

    @Override
    public void initialize() {
    }

    /** The app came back to the foreground. */
    @Override
    public void reset() {
        // track drops this when no session is open. It passes a null bundle, which the FOREGROUND
        // case never reads.
        track(PlaybackEventKind.FOREGROUND, null);
    }

    /** The app went to the background. */
    @Override
    public void release() {
        // Like reset, this is dropped when no session is open and sends no bundle.
        track(PlaybackEventKind.BACKGROUND, null);
    }

    @Override
    public JSONObject handleNielsenRequest(NielsenUrlType type, JSONObject content) {
        // No Nielsen request is answered here.
        return null;
    }

    private void track(PlaybackEventKind kind, Bundle bundle) {
        AnvtLog.d(TAG, "heartbeat " + kind);
        // The switch value comes from PlaybackEventSwitchMap, not from the kind's ordinal
        // directly; the case comments below name the kind for each value.
        int which = PlaybackEventSwitchMap.kindOrdinals[kind.ordinal()];
        // Values 1 and 2 (session init and play) always run. Anything else before a session
        // exists, such as a pause after load but before play, is dropped.
        if (which > 2 && !sessionOpen) return;
        // Read on every call, so the ad cases below report only while plugins/heartbeat has
        // "adTracking" set to true.
        boolean adTracking = JalvilixConfig.getInstance().heartbeat.mIsAdTrackingEnabled;
        switch (which) {
            case 1: // SESSION_INIT: a new video ends the previous one's session
                // A load during an open session closes that session first, so sessions never
                // overlap.
                if (sessionOpen) tracker.trackSessionEnd();
                sessionOpen = inAd = seeking = false;
                break;
            case 2: // PLAY
                // Only the first play of a session starts it; later plays just send trackPlay.
                if (!sessionOpen) {
                    HashMap<String, String> info = new HashMap<>();
                    info.put("id", video.optString("upload_id"));
                    info.put("name", video.optString("def_title"));
                    // duration is in milliseconds and is sent in whole seconds: 95500 becomes
                    // "95", and a missing duration gives "0".
                    info.put("length", String.valueOf(bundle.getLong("duration") / 1000));
                    info.put("streamType", bundle.getBoolean("curIsVod") ? "vod" : "live");
                    info.put("appName", resolveField(JalvilixConfig.HeartbeatFields.videoapp, getAppName()));
                    // Session metadata is the superclass's video metadata with the Nielsen content
                    // metadata added under "nielsen." keys.
                    tracker.trackSessionStart(info, withNielsen(getVideoMetadata(), nielsenMetadata.getContentMetadata()));
                    sessionOpen = true;
                }
                tracker.trackPlay();
                break;
            case 3: // AD_LOADED: an ad break starts
                // inAd is set even when ad tracking is off, so a later content start is still read
                // as the end of the break.
                inAd = true;
                if (adTracking) tracker.trackEvent("AdBreakStart", new HashMap<String, String>(), null);
                break;
            case 4: // AD_STARTED
                inAd = true;
                if (adTracking) {
                    HashMap<String, String> ad = new HashMap<>();
                    // String.valueOf over bundle.get turns a missing "adid" into the text "null".
                    ad.put("id", String.valueOf(bundle.get("adid")));
                    ad.put("length", String.valueOf(bundle.getInt("dur")));
                    tracker.trackEvent("AdStart", ad, withNielsen(getAdMetadata(), nielsenMetadata.getAdMetadata()));
                }
                break;
            case 5: // AD_FIRST_QUART
            case 6: // AD_MID_POINT
            case 7: // AD_THIRD_QUART
                // The quartile number is the switch value minus 4: 5, 6 and 7 give AdQuartile1,
                // AdQuartile2 and AdQuartile3.
                if (adTracking) tracker.trackEvent("AdQuartile" + (which - 4), new HashMap<String, String>(), null);
                break;
            case 8: // AD_COMPLETE
                if (adTracking) tracker.trackEvent("AdComplete", new HashMap<String, String>(), null);
                break;
            case 9: // AD_STOPPED: back to the content
                inAd = false;
                if (adTracking) tracker.trackEvent("AdBreakComplete", new HashMap<String, String>(), null);
                break;
            case 10: // PAUSE
            case 20: // BACKGROUND
                tracker.trackPause();
                break;
            case 11: // RESUME
            case 21: // FOREGROUND
                tracker.trackPlay();
                break;
            case 12: // PLAY_END
                // Complete is sent before session end. Once the session is closed, further events
                // are dropped until the next play starts a new one.
                tracker.trackComplete();
                tracker.trackSessionEnd();
                sessionOpen = false;
                break;
            case 13: // ERROR
                // Background and foreground send no bundle. Errors fall back to the text "error"
                // when there is no bundle or it has no "message".
                tracker.trackError(bundle == null ? "error" : bundle.getString("message", "error"));
                break;
            case 14: // SEEK_START
                seeking = true;
                tracker.trackEvent("SeekStart", new HashMap<String, String>(), null);
                break;
            case 15: // SEEK_END: the first playhead after the seek
                // Clearing the flag here means only the first playhead after a seek reports
                // SeekComplete.
                seeking = false;
                tracker.trackEvent("SeekComplete", new HashMap<String, String>(), null);
                break;
            case 16: // BITRATE_SWITCH_REQUESTED
            case 17: // BITRATE_SWITCHED
                tracker.trackEvent("BitrateChange", new HashMap<String, String>(), null);
                break;
            case 18: // BUFFER_START
                tracker.trackEvent("BufferStart", new HashMap<String, String>(), null);
                break;
            case 19: // BUFFER_END
                tracker.trackEvent("BufferComplete", new HashMap<String, String>(), null);
                break;
            default:
                break;
        }
    }

    /** The heartbeat metadata with the Nielsen metadata (if any) under "nielsen." keys. */
    private static HashMap<String, String> withNielsen(HashMap<String, String> metadata, Map<String, Object> nielsen) {
        if (nielsen != null) {
            for (Map.Entry<String, Object> e : nielsen.entrySet()) {
                metadata.put("nielsen." + e.getKey(), String.valueOf(e.getValue()));
            }
        }
        return metadata;
    }
}
