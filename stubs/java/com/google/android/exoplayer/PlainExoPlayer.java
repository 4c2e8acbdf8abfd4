/*
 * Stand-in for ExoPlayer 1.x (not served by Maven Central): a plain player with only the members
 * the radio library's HlsPlayer calls.
 */
package com.google.android.exoplayer;

import java.util.concurrent.CopyOnWriteArrayList;

/** Keeps the player state: prepared renderers are ready at once, playing counts wall time. */
class PlainExoPlayer implements ExoPlayer {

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
    public void prepare(TrackRenderer... renderers) {
        this.renderers = renderers;
        setState(STATE_READY);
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
        return playedMs + (playWhenReady && state == STATE_READY ? System.currentTimeMillis() - playingSince : 0);
    }

    @Override
    public int getBufferedPercentage() {
        return state == STATE_READY ? 100 : 0;
    }

    @Override
    public void sendMessage(TrackRenderer renderer, int messageType, Object message) {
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
