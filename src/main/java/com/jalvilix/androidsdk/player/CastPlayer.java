/*
 * Adapts the player abstraction to a cast session. Each control call sets the local playback state
 * and publishes SDK events where needed, then forwards to the cast manager, whose state callbacks
 * come back through onStateChanged. load builds a MediaInfo whose custom data carries a payload
 * made from the SDK config key, the playable's upload_id and the current position, optionally
 * encrypted with a custom key. onTick publishes playhead events only while STARTED, and the last
 * volume set is kept so unmute can restore it.
 */
package com.jalvilix.androidsdk.player;

import android.os.Bundle;

import com.jalvilix.androidsdk.data.JalvilixEvents;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.player.playlist.Playable;
import com.jalvilix.androidsdk.player.hls.StreamTracker;
import com.jalvilix.androidsdk.util.UtilityChromecastFunctions;
import com.google.android.gms.cast.MediaInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Player backed by a cast session. Control calls go to JalvilixCastManager, and its state callbacks
 * return through onStateChanged.
 */
public class CastPlayer extends MediaPlayerAbstraction implements JalvilixCastManager.CastCallback {

    private static final String TAG = "d";

    private final JalvilixCastManager castManager;
    /**
     * When null, load sends the plain payload object; when set, the payload is built with this key
     * and sent as a string under "encrypted".
     */
    private String customKey = null;
    /**
     * Last volume passed to setVolume, starting at full (1). mute sets the device to 0 without
     * touching this field, so unmute can return to it.
     */
    private float volume = 1f;

    public CastPlayer(JalvilixCastManager castManager) {
        super();
        this.castManager = castManager;
        // castManager is assigned before this call because onTick and getPosition dereference it.
        startEventThread();
    }

    public void setCustomKey(String key) {
        customKey = key;
    }

    @Override
    public long getDuration() {
        return castManager.getDuration();
    }

    /** Mutes, as JalvilixV4Player.mute does; unmute unmutes. */
    @Override
    public boolean mute() {
        return castManager.setVolume(0f);
    }

    @Override
    public boolean pause() {
        // State and events are published before the cast call, so listeners see PAUSED even if
        // castManager.pause() returns false.
        setState(PlaybackState.PAUSED, "pauseVideo()");
        JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_PAUSED, null);
        JalvilixSDK.publishInternalEvent(JalvilixEvents.InternalEvent.UPDATE_PLAY_PAUSE_ICON, null);
        return castManager.pause();
    }

    @Override
    public boolean load(Playable playable) {
        setState(PlaybackState.PREPARING, "prepareVideo()");
        JSONObject chromecastPayload = new JSONObject();
        // Either payload form includes the current position, cast to int.
        if (null == customKey) {
            chromecastPayload = UtilityChromecastFunctions.getChromecastCustomPayload(JalvilixConfig.getInstance().anvack, playable.getExtraInfo().getString("upload_id"), (int) getPosition());
        } else {
            String encryptedPayload = UtilityChromecastFunctions.getChromecastCustomPayload(JalvilixConfig.getInstance().anvack, customKey, playable.getExtraInfo().getString("upload_id"), (int) getPosition());
            try {
                chromecastPayload.put("encrypted", encryptedPayload);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The content id is a fixed loopback address, so the media is described only by the stream
        // type, content type and custom data set below.
        MediaInfo.Builder builder = new MediaInfo.Builder("http://127.0.0.1/index.html");

        // VOD maps to a buffered stream; anything else is sent as live.
        if(playable.isVod()) {
            builder.setStreamType(MediaInfo.STREAM_TYPE_BUFFERED);
        } else {
            builder.setStreamType(MediaInfo.STREAM_TYPE_LIVE);
        }
        builder.setContentType("application/x-mpegurl");
        builder.setCustomData(chromecastPayload);

        // PREPARED only when the manager accepts the load; otherwise state falls back to IDLE and
        // false is returned.
        if (castManager.load(builder.build())) {
            setState(PlaybackState.PREPARED, "prepareVideo()");
        } else {
            setState(PlaybackState.IDLE, "prepareVideo()");
            return false;
        }
        return true;
    }

    @Override
    public boolean resume() {
        // As in pause, state and events go out before the cast call, whatever its result.
        setState(PlaybackState.STARTED, "resumeVideo()");
        JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_RESUMED, null);
        JalvilixSDK.publishInternalEvent(JalvilixEvents.InternalEvent.UPDATE_PLAY_PAUSE_ICON, null);
        return castManager.resume();
    }

    @Override
    public boolean seekTo(long pos) {
        return castManager.seekTo(pos);
    }

    @Override
    public boolean setVolume(float volume) {
        // Stored even if the cast call fails, so a later unmute asks for this level again.
        this.volume = volume;
        return castManager.setVolume(volume);
    }

    /** Starts playback, as JalvilixV4Player.start does. */
    @Override
    public boolean start() {
        return castManager.play();
    }

    /** Stops playback, as JalvilixV4Player.stop does; the device holds its media paused. */
    @Override
    public boolean stop() {
        setState(PlaybackState.STOPPED, "stopVideo()");
        // State becomes STOPPED in both cases; returns true without a call when the device is not
        // playing, otherwise the result of pausing it.
        return !castManager.isPlaying() || castManager.pause();
    }

    /** Unmutes to the last volume set, as JalvilixV4Player.unmute does. */
    @Override
    public boolean unmute() {
        return castManager.setVolume(volume);
    }

    @Override
    protected long getPosition() {
        return castManager.getPosition();
    }

    @Override
    protected void onTick() {
        // ts and position carry the same cast position, read by two separate calls.
        if (PlaybackState.STARTED == currentState) {
            Bundle extras = new Bundle();
            extras.putLong("ts", getPosition());
            extras.putLong("position", getPosition());
            extras.putLong("duration",getDuration());
            JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_PLAYHEAD, extras);
        }
    }

    @Override
    public void onStateChanged(PlaybackState state, String error) {
        // The error string goes in setState's second argument, where the other calls pass the
        // method name.
        setState(state, error);
        if (PlaybackState.ERROR == state) {
            // may need to handle custom error actions here for media / event
        }
    }

    @Override
    public StreamTracker getInfo() {
        // No stream info exists for a cast session, so callers must handle null.
        return null;
    }
}
