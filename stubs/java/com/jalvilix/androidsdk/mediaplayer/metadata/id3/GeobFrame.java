/*
 * Stand-in for the player engine the video SDK ships repackaged as com.jalvilix.androidsdk.mediaplayer
 * (not in this tree and not served). Plain: only the members the SDK calls.
 */
package com.jalvilix.androidsdk.mediaplayer.metadata.id3;

public class GeobFrame extends Id3Frame {
    public final byte[] data;

    public GeobFrame(byte[] data) {
        super("GEOB");
        this.data = data;
    }
}
