/*
 * Stand-in for the player engine the video SDK ships repackaged as com.jalvilix.androidsdk.mediaplayer
 * (not in this tree and not served). Plain: only the members the SDK calls.
 */
package com.jalvilix.androidsdk.mediaplayer.source;

import android.content.Context;

public class DashSource extends MediaSource {
    public DashSource(Context context, String userAgent, String url, DashSourceHelper helper) {
        super(url);
    }
}
