package com.syvovo.cbsyourday.widgets;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.VideoView;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * A VideoView that tracks its clip: the callbacks it is given hear when the clip plays, pauses,
 * resumes, fails and ends, and the complete callback hears when a clip has ended.
 */
public class TrackingVideoView extends VideoView implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    /** Told when a clip has played to its end. */
    public interface CompleteCallback {
        void onComplete();
    }

    /**
     * STOPPED since a path was set, playback stopped or the clip ended; PAUSED after a pause while
     * playing; PLAYING after start.
     */
    private enum PlaybackState { STOPPED, PAUSED, PLAYING }

    private List<VideoAdPlayer.VideoAdPlayerCallback> mCallbacks;
    private CompleteCallback mCompleteCallback;
    private PlaybackState mState = PlaybackState.STOPPED;

    public TrackingVideoView(Context context) {
        this(context, null);
    }

    public TrackingVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The view listens to itself so it can tell the callbacks. Setting these listeners again
        // elsewhere would replace it.
        setOnCompletionListener(this);
        setOnErrorListener(this);
    }

    public void setCompleteCallback(CompleteCallback callback) {
        mCompleteCallback = callback;
    }

    /** The callbacks that hear the clip's events from now on; null for none. */
    public void setCallbacks(List<VideoAdPlayer.VideoAdPlayerCallback> callbacks) {
        mCallbacks = callbacks;
    }

    private List<VideoAdPlayer.VideoAdPlayerCallback> callbacks() {
        // Each event iterates a copy, so a callback that adds or removes callbacks does not
        // disturb the loop.
        return mCallbacks == null ? new ArrayList<VideoAdPlayer.VideoAdPlayerCallback>() : new ArrayList<>(mCallbacks);
    }

    @Override
    public void setVideoPath(String path) {
        super.setVideoPath(path);
        // A new path makes the next start report onPlay rather than onResume.
        mState = PlaybackState.STOPPED;
    }

    @Override
    public void start() {
        super.start();
        for (VideoAdPlayer.VideoAdPlayerCallback callback : callbacks()) {
            // Starting while already playing tells no callback.
            if (mState == PlaybackState.STOPPED) {
                callback.onPlay();
            } else if (mState == PlaybackState.PAUSED) {
                callback.onResume();
            }
        }
        mState = PlaybackState.PLAYING;
    }

    @Override
    public void pause() {
        super.pause();
        // A pause when not playing tells no one and keeps the state.
        if (mState == PlaybackState.PLAYING) {
            for (VideoAdPlayer.VideoAdPlayerCallback callback : callbacks()) {
                callback.onPause();
            }
            mState = PlaybackState.PAUSED;
        }
    }

    @Override
    public void stopPlayback() {
        super.stopPlayback();
        // Stopping tells no callback.
        mState = PlaybackState.STOPPED;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The state is reset before the callbacks run, so a callback that starts the clip again
        // gets onPlay.
        mState = PlaybackState.STOPPED;
        for (VideoAdPlayer.VideoAdPlayerCallback callback : callbacks()) {
            callback.onEnded();
        }
        if (mCompleteCallback != null) {
            mCompleteCallback.onComplete();
        }
    }

    /** Not handled here: the view tells the user, and the clip then counts as ended. */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        for (VideoAdPlayer.VideoAdPlayerCallback callback : callbacks()) {
            callback.onError();
        }
        return false;
    }
}
