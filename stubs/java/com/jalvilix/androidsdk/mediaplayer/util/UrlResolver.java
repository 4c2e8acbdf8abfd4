/*
 * Stand-in for the player engine the video SDK ships repackaged as com.jalvilix.androidsdk.mediaplayer
 * (not in this tree and not served). Plain: only the members the SDK calls.
 */
package com.jalvilix.androidsdk.mediaplayer.util;

import java.net.URI;

public class UrlResolver {
    /** rel resolved against base, as a browser would. */
    public static URI resolve(String base, String rel) {
        return URI.create(base).resolve(rel);
    }
}
