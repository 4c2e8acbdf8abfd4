/*
 * Stand-in for ExoPlayer 1.x (not served by Maven Central): a plain player with only the members
 * the radio library's HlsPlayer calls.
 */
package com.google.android.exoplayer;

import java.io.IOException;

public abstract class TrackRenderer {
    /** Loads what playing needs first; the player calls it while buffering. */
    protected void load() throws IOException {
    }

    protected void handleMessage(int messageType, Object message) {
    }
}
