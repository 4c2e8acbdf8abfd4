/*
 * Stand-in for ExoPlayer 1.x (not served by Maven Central): a plain player with only the members
 * the radio library's HlsPlayer calls.
 */
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.DefaultLoadControl;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

public class HlsSampleSource {
    final HlsChunkSource chunkSource;

    public HlsSampleSource(HlsChunkSource chunkSource, DefaultLoadControl loadControl, int bufferSizeContribution) {
        this.chunkSource = chunkSource;
    }

    /** Reads the playlist's first segment, as loading starts. */
    public void loadFirstSegment() throws IOException {
        if (chunkSource.playlist.entries.isEmpty()) throw new IOException("Empty playlist");
        // Entry 0 is fetched, then thrown away; ExoPlayer demuxes every segment.
        String segment = URI.create(chunkSource.playlist.baseUri).resolve(chunkSource.playlist.entries.get(0)).toString();
        try (InputStream in = chunkSource.dataSource.open(segment)) {
            byte[] buffer = new byte[4096];
            while (in.read(buffer) > 0) {
                // the segment is read through to its end
            }
        }
    }
}
