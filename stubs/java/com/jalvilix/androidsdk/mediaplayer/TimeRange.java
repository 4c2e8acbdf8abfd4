/*
 * Stand-in for the player engine the video SDK ships repackaged as com.jalvilix.androidsdk.mediaplayer
 * (not in this tree and not served). Plain: only the members the SDK calls.
 */
package com.jalvilix.androidsdk.mediaplayer;

/** A seekable range of a stream, in ms. */
public class TimeRange {
    public final long startMs;
    public final long endMs;

    public TimeRange(long startMs, long endMs) {
        this.startMs = startMs;
        this.endMs = endMs;
    }
}
