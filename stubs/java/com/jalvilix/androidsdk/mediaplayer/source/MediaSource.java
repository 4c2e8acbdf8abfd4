/*
 * Stand-in for the player engine the video SDK ships repackaged as com.jalvilix.androidsdk.mediaplayer
 * (not in this tree and not served). Plain: only the members the SDK calls.
 */
package com.jalvilix.androidsdk.mediaplayer.source;

/** Where a stream is read from; the host player reads it by its URL. */
public abstract class MediaSource {
    private final String url;

    MediaSource(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
