/*
 * Stand-in for ExoPlayer 1.x (not served by Maven Central): a plain player with only the members
 * the radio library's HlsPlayer calls.
 */
package com.google.android.exoplayer;

import com.google.android.exoplayer.hls.HlsSampleSource;

import java.io.IOException;

public class MediaCodecAudioTrackRenderer extends TrackRenderer {
    public static final int MSG_SET_VOLUME = 1;

    private final HlsSampleSource source;
    private float volume = 1f;

    public MediaCodecAudioTrackRenderer(HlsSampleSource source, MediaCodecSelector selector) {
        this.source = source;
    }

    @Override
    protected void load() throws IOException {
        source.loadFirstSegment();
    }

    public float getVolume() {
        return volume;
    }

    @Override
    protected void handleMessage(int messageType, Object message) {
        // Volume is only stored; unlike ExoPlayer, nothing is decoded or played.
        if (messageType == MSG_SET_VOLUME) volume = (Float) message;
    }
}
