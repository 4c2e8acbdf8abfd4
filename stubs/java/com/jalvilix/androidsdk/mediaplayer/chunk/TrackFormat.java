/*
 * Stand-in for the player engine the video SDK ships repackaged as com.jalvilix.androidsdk.mediaplayer
 * (not in this tree and not served). Plain: only the members the SDK calls.
 */
package com.jalvilix.androidsdk.mediaplayer.chunk;

/** The format of a loaded track chunk. */
public class TrackFormat {
    public final int bitrate;

    public TrackFormat(int bitrate) {
        this.bitrate = bitrate;
    }
}
