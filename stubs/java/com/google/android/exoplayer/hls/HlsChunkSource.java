/*
 * Stand-in for ExoPlayer 1.x (not served by Maven Central): a plain player with only the members
 * the radio library's HlsPlayer calls.
 */
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;

public class HlsChunkSource {
    public static final int ADAPTIVE_MODE_SPLICE = 3;

    final DefaultUriDataSource dataSource;
    final HlsPlaylist playlist;

    public HlsChunkSource(boolean isMaster, DefaultUriDataSource dataSource, String playlistUrl,
                          HlsPlaylist playlist, DefaultHlsTrackSelector trackSelector,
                          DefaultBandwidthMeter bandwidthMeter,
                          PtsTimestampAdjusterProvider timestampAdjusterProvider, int adaptiveMode) {
        // Only source and playlist are kept; ExoPlayer also selects and adapts tracks.
        this.dataSource = dataSource;
        this.playlist = playlist;
    }
}
