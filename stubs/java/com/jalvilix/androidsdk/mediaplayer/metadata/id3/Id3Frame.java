/*
 * Stand-in for the player engine the video SDK ships repackaged as com.jalvilix.androidsdk.mediaplayer
 * (not in this tree and not served). Plain: only the members the SDK calls.
 */
package com.jalvilix.androidsdk.mediaplayer.metadata.id3;

/** One ID3 frame; id is its four-letter frame id. */
public class Id3Frame {
    public final String id;

    public Id3Frame(String id) {
        this.id = id;
    }
}
