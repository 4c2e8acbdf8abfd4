/*
 * Stand-in for ExoPlayer 1.x (not served by Maven Central): a plain player with only the members
 * the radio library's HlsPlayer calls.
 */
package com.google.android.exoplayer;

public interface ExoPlayer {
    int STATE_IDLE = 1;
    int STATE_PREPARING = 2;
    int STATE_BUFFERING = 3;
    int STATE_READY = 4;
    int STATE_ENDED = 5;

    interface Listener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);
        void onPlayWhenReadyCommitted();
        void onPlayerError(ExoPlaybackException error);
    }

    final class Factory {
        private Factory() {
        }

        public static ExoPlayer newInstance(int rendererCount) {
            return new PlainExoPlayer();
        }
    }

    void addListener(Listener listener);
    void prepare(TrackRenderer... renderers);
    void setPlayWhenReady(boolean playWhenReady);
    boolean getPlayWhenReady();
    int getPlaybackState();
    long getCurrentPosition();
    int getBufferedPercentage();
    void sendMessage(TrackRenderer renderer, int messageType, Object message);
    void stop();
    void release();
}
