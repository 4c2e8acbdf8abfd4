/*
 * Stand-in for ExoPlayer 1.x (not served by Maven Central): a plain player with only the members
 * the radio library's HlsPlayer calls.
 */
package com.google.android.exoplayer.hls;

import java.util.List;

/** A playlist's base URI and its segment (or variant) URIs. */
public class HlsPlaylist {
    public final String baseUri;
    public final List<String> entries;

    public HlsPlaylist(String baseUri, List<String> entries) {
        this.baseUri = baseUri;
        this.entries = entries;
    }
}
