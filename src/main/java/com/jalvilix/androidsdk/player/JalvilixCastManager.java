/*
 * Bridges the VideoCastManager singleton to SDK video events and to one CastCallback. The
 * constructor registers this object as the singleton's listener. Connection, disconnection and
 * receiver messages are republished through JalvilixSDK. Play and pause changes go to whichever
 * callback was set last, through addSession or setListener. The control and query methods forward
 * to the singleton and return its answer. close unregisters the listener and drops the callback
 * and session before running the base close.
 */
package com.jalvilix.androidsdk.player;

import android.os.Bundle;
import android.view.View;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.util.AnvtLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK side of casting: reports the cast device's connection, messages and playback as SDK
 * events, and drives the device for the cast session (CastPlayer).
 */
public class JalvilixCastManager extends PlayerBase implements VideoCastManager.Listener {
    private static final String TAG = "JalvilixCastManager";

    public interface CastCallback {
        void onStateChanged(MediaPlayerAbstraction.PlaybackState state, String error);
    }

    private final VideoCastManager cast = VideoCastManager.getInstance();
    private CastCallback listener;
    private CastPlayer session;

    public JalvilixCastManager(View castButton) {
        // A null button is allowed; the button is only made visible here.
        if (castButton != null) {
            castButton.setVisibility(View.VISIBLE);
        }
        cast.setListener(this);
    }

    public boolean send(String message) {
        return cast.sendDataMessage(message);
    }

    /**
     * The session also becomes the state callback, replacing any listener given earlier to
     * setListener.
     */
    public void addSession(CastPlayer session) {
        this.session = session;
        this.listener = session;
    }

    public void setListener(CastCallback listener) {
        this.listener = listener;
    }

    public boolean load(MediaInfo info) {
        return cast.loadMedia(info, true, 0);
    }

    public boolean play() {
        return cast.play();
    }

    public boolean pause() {
        return cast.pause();
    }

    /**
     * resume sends the same play command as play.
     */
    public boolean resume() {
        return cast.play();
    }

    public boolean seekTo(long ms) {
        return cast.seek(ms);
    }

    public boolean setVolume(float volume) {
        return cast.setVolume(volume);
    }

    public boolean isLive() {
        return cast.isRemoteStreamLive();
    }

    public boolean isPlaying() {
        return cast.isRemoteMediaPlaying();
    }

    /**
     * Media counts as seekable only while connected and not live.
     */
    public boolean isSeekable() {
        return cast.isConnected() && !cast.isRemoteStreamLive();
    }

    public long getDuration() {
        return cast.getMediaDuration();
    }

    public long getPosition() {
        return cast.getCurrentMediaPosition();
    }

    @Override
    public void onConnected(String deviceName) {
        Bundle b = new Bundle();
        b.putString("device", deviceName);
        JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.CHROMECAST_CONNECTED, b);
    }

    @Override
    public void onDisconnected() {
        // Only the session reference is dropped; the state callback stays in place.
        session = null;
        JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.CHROMECAST_DISCONNECTED, new Bundle());
    }

    /** The receiver's session token starts the cast session; other messages go to the app. */
    @Override
    public void onMessage(String message) {
        Bundle b = new Bundle();
        try {
            // A JSON object with a "token" field starts the session: {"token":"x"} publishes
            // CHROMECAST_DEVICE_SESSION_ESTABLISHED. A JSON object without that field, or text
            // that is not JSON (which is logged first), is published as custom data.
            String token = new JSONObject(message).optString("token", null);
            if (token != null) {
                b.putString("token", token);
                JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.CHROMECAST_DEVICE_SESSION_ESTABLISHED, b);
                return;
            }
        } catch (JSONException e) {
            AnvtLog.d(TAG, "Custom message: " + message);
        }
        b.putString("message", message);
        JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.CHROMECAST_CUSTOM_DATA_RECEIVED, b);
    }

    @Override
    public void onPlaybackChanged(boolean playing) {
        // The listener is copied to a local so the null check and the call use the same reference.
        CastCallback l = listener;
        if (l != null) {
            l.onStateChanged(playing ? MediaPlayerAbstraction.PlaybackState.STARTED
                    : MediaPlayerAbstraction.PlaybackState.PAUSED, null);
        }
    }

    @Override
    protected void release() {
    }

    @Override
    protected void close() {
        // The listener is unregistered first, so no callback arrives after the fields are cleared.
        cast.setListener(null);
        listener = null;
        session = null;
        super.close();
    }
}
