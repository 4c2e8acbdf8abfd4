/*
 * Stand-in for ExoPlayer 1.x (not served by Maven Central): a plain player with only the members
 * the radio library's HlsPlayer calls.
 */
package com.google.android.exoplayer;

public abstract class TrackRenderer {
    protected void handleMessage(int messageType, Object message) {
    }
}
