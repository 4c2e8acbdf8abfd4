/*
 * Stand-in for the cast companion library's cast manager and the cast device it reaches
 * (com.google.android.libraries.cast.companionlibrary), not served to this build. Plain: only the
 * members the video SDK's JalvilixCastManager calls. A device is there once the viewer picks one
 * (selectDevice); its receiver answers a verification message with a session token and plays
 * what it is given (starting a moment after the load), its position following the clock.
 */
package com.google.android.libraries.cast.companionlibrary.cast;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.cast.MediaInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoCastManager {

    public interface Listener {
        void onConnected(String deviceName);

        void onDisconnected();

        void onMessage(String message);

        void onPlaybackChanged(boolean playing);
    }

    private static final VideoCastManager INSTANCE = new VideoCastManager();

    private Listener listener;
    private String device;
    private MediaInfo media;
    private boolean playing;
    private long positionMs;
    private long playingSince;
    private double volume = 1;

    /**
     * The library's getInstance throws IllegalStateException until VideoCastManager.initialize has
     * run; this stub always returns a ready instance.
     */
    public static VideoCastManager getInstance() {
        return INSTANCE;
    }

    public synchronized void setListener(Listener listener) {
        this.listener = listener;
    }

    /** The viewer picks a cast device from the cast button's list. */
    public void selectDevice(String name) {
        Listener l;
        synchronized (this) {
            device = name;
            l = listener;
        }
        if (l != null) l.onConnected(name);
    }

    /** The viewer ends casting (or the device goes away). */
    public void disconnect() {
        Listener l;
        synchronized (this) {
            device = null;
            media = null;
            playing = false;
            l = listener;
        }
        if (l != null) l.onDisconnected();
    }

    public synchronized boolean isConnected() {
        return device != null;
    }

    /** The receiver answers a "verify" message with a session token. */
    public boolean sendDataMessage(String message) {
        Listener l;
        String answer = null;
        synchronized (this) {
            if (device == null) return false;
            l = listener;
            try {
                JSONObject json = new JSONObject(message);
                if ("verify".equals(json.optString("type"))) {
                    answer = new JSONObject().put("token", Integer.toHexString((device + json.optString("signature")).hashCode())).toString();
                }
            } catch (JSONException e) {
                answer = null;
            }
        }
        if (l != null && answer != null) l.onMessage(answer);
        return true;
    }

    /**
     * With no device connected this stub returns false, where the library's loadMedia throws
     * NoConnectionException.
     */
    public boolean loadMedia(MediaInfo info, boolean autoPlay, int positionMs) {
        synchronized (this) {
            if (device == null) return false;
            media = info;
            this.positionMs = positionMs;
            playing = false;
        }
        if (autoPlay) {
            // the device starts playing a moment later and then reports it
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    play();
                }
            });
        }
        return true;
    }

    public boolean play() {
        Listener l;
        synchronized (this) {
            if (media == null) return false;
            playingSince = SystemClock.uptimeMillis();
            playing = true;
            l = listener;
        }
        if (l != null) l.onPlaybackChanged(true);
        return true;
    }

    public boolean pause() {
        Listener l;
        synchronized (this) {
            if (media == null || !playing) return false;
            positionMs = getCurrentMediaPosition();
            playing = false;
            l = listener;
        }
        if (l != null) l.onPlaybackChanged(false);
        return true;
    }

    public synchronized boolean seek(long ms) {
        if (media == null) return false;
        positionMs = ms;
        playingSince = SystemClock.uptimeMillis();
        return true;
    }

    public synchronized boolean setVolume(double volume) {
        if (device == null) return false;
        this.volume = volume;
        return true;
    }

    public synchronized double getVolume() {
        return volume;
    }

    public synchronized boolean isRemoteMediaPlaying() {
        return playing;
    }

    public synchronized boolean isRemoteStreamLive() {
        return media != null && media.getStreamType() == MediaInfo.STREAM_TYPE_LIVE;
    }

    public synchronized long getCurrentMediaPosition() {
        return playing ? positionMs + SystemClock.uptimeMillis() - playingSince : positionMs;
    }

    public synchronized long getMediaDuration() {
        return media == null || media.getCustomData() == null ? 0 : media.getCustomData().optLong("duration");
    }
}
