/*
 * Stand-in for ExoPlayer 1.x (not served by Maven Central): a plain player with only the members
 * the radio library's HlsPlayer calls.
 */
package com.google.android.exoplayer;

public class ExoPlaybackException extends Exception {
    public ExoPlaybackException(String message) {
        super(message);
    }
}
