/*
 * Stand-in for the player engine the video SDK ships repackaged as com.jalvilix.androidsdk.mediaplayer
 * (not in this tree and not served). Plain: only the members the SDK calls.
 */
package com.jalvilix.androidsdk.mediaplayer.source;

import android.content.Context;

public class HlsSource extends MediaSource {
    public HlsSource(Context context, String userAgent, String url) {
        super(url);
    }
}
