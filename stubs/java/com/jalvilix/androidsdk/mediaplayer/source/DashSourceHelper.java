/*
 * Stand-in for the player engine the video SDK ships repackaged as com.jalvilix.androidsdk.mediaplayer
 * (not in this tree and not served). Plain: only the members the SDK calls.
 */
package com.jalvilix.androidsdk.mediaplayer.source;

/** DRM callback holder of a DASH source (no DRM here). */
public class DashSourceHelper {
    public DashSourceHelper(Object drmCallback) {
    }
}
