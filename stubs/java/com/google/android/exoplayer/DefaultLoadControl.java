/*
 * Stand-in for ExoPlayer 1.x (not served by Maven Central): a plain player with only the members
 * the radio library's HlsPlayer calls.
 */
package com.google.android.exoplayer;

import com.google.android.exoplayer.upstream.DefaultAllocator;

public class DefaultLoadControl {
    public DefaultLoadControl(DefaultAllocator allocator) {
    }
}
