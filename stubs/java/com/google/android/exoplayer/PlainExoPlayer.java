/*
 * Stand-in for ExoPlayer 1.x (not served by Maven Central): a plain player with only the members
 * the radio library's HlsPlayer calls.
 */
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the player state. prepare() buffers: it loads each renderer's first media segment, then
 * is ready (or reports the load's failure); playing counts wall time. Listeners are called on the
 * creating thread's looper, as ExoPlayer does.
 */
class PlainExoPlayer implements ExoPlayer {

    private final Handler handler = new Handler(Looper.myLooper());

    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private TrackRenderer[] renderers = new TrackRenderer[0];
    private boolean playWhenReady;
    private int state = STATE_IDLE;
    private long playedMs;
    private long playingSince;

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void prepare(final TrackRenderer... renderers) {
        this.renderers = renderers;
        setState(STATE_BUFFERING);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    for (TrackRenderer renderer : renderers) {
                        renderer.load();
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (state == STATE_BUFFERING) setState(STATE_READY);
                        }
                    });
                } catch (final IOException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            setState(STATE_IDLE);
                            for (Listener listener : listeners) {
                                listener.onPlayerError(new ExoPlaybackException(e.toString()));
                            }
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) return;
        playedMs = getCurrentPosition();
        playingSince = System.currentTimeMillis();
        this.playWhenReady = playWhenReady;
        for (Listener listener : listeners) {
            listener.onPlayWhenReadyCommitted();
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public int getPlaybackState() {
        return state;
    }

    @Override
    public long getCurrentPosition() {
        // Wall-clock milliseconds spent playing while ready, not the media position the library
        // reads from its renderers.
        return playedMs + (playWhenReady && state == STATE_READY ? System.currentTimeMillis() - playingSince : 0);
    }

    @Override
    public int getBufferedPercentage() {
        // Only 0 or 100 here; the library reports how far the buffered position reaches into the
        // duration.
        return state == STATE_READY ? 100 : 0;
    }

    @Override
    public void sendMessage(TrackRenderer renderer, int messageType, Object message) {
        // Delivered at once on the calling thread and only to renderers given to prepare; the
        // library delivers messages on its playback thread.
        for (TrackRenderer r : renderers) {
            if (r == renderer) r.handleMessage(messageType, message);
        }
    }

    @Override
    public void stop() {
        playedMs = getCurrentPosition();
        setState(STATE_IDLE);
    }

    @Override
    public void release() {
        stop();
        listeners.clear();
    }

    private void setState(int state) {
        if (this.state == state) return;
        playedMs = getCurrentPosition();
        playingSince = System.currentTimeMillis();
        this.state = state;
        for (Listener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }
}
