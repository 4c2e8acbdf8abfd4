/*
 * Stand-in for the player engine the video SDK ships repackaged as com.jalvilix.androidsdk.mediaplayer
 * (not in this tree and not served). Plain: only the members the SDK calls.
 */
package com.jalvilix.androidsdk.mediaplayer.source;

import android.content.Context;
import android.net.Uri;

public class Mp4Source extends MediaSource {
    public Mp4Source(Context context, String userAgent, Uri uri) {
        super(uri.toString());
    }
}
