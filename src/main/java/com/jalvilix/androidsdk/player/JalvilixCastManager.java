package com.jalvilix.androidsdk.player;

import android.view.View;

import com.google.android.gms.cast.MediaInfo;
import com.jalvilix.androidsdk.util.AnvtLog;

/**
 * The SDK side of casting. Plain stand-in: the cast library is not part of this build, so no cast
 * device is ever found, the cast button stays hidden and every remote call fails; playback stays
 * on the local player.
 */
public class JalvilixCastManager extends PlayerBase {
    private static final String TAG = "JalvilixCastManager";

    public interface CastCallback {
        void onStateChanged(MediaPlayerAbstraction.PlaybackState state, String error);
    }

    private CastCallback listener;
    private CastPlayer session;

    public JalvilixCastManager(View castButton) {
        if (castButton != null) {
            castButton.setVisibility(View.GONE);
        }
    }

    private boolean noDevice(String call) {
        AnvtLog.d(TAG, call + ": no cast device connected");
        return false;
    }

    public boolean send(String message) {
        return noDevice("send");
    }

    public void addSession(CastPlayer session) {
        this.session = session;
        this.listener = session;
    }

    public void setListener(CastCallback listener) {
        this.listener = listener;
    }

    public boolean load(MediaInfo info) {
        return noDevice("load");
    }

    public boolean play() {
        return noDevice("play");
    }

    public boolean pause() {
        return noDevice("pause");
    }

    public boolean resume() {
        return noDevice("resume");
    }

    public boolean seekTo(long ms) {
        return noDevice("seekTo");
    }

    public boolean setVolume(float volume) {
        return noDevice("setVolume");
    }

    public boolean isLive() {
        return false;
    }

    public boolean isPlaying() {
        return false;
    }

    public boolean isSeekable() {
        return false;
    }

    public long getDuration() {
        return 0;
    }

    public long getPosition() {
        return 0;
    }

    @Override
    protected void release() {
    }

    @Override
    protected void close() {
        listener = null;
        session = null;
        super.close();
    }
}
