/*
 * Stand-in for the IMA ads SDK (com.google.ads.interactivemedia.v3), which is not served to this
 * build. Plain: only the members the video SDK and the app's VideoActivity call; an ad request
 * never yields an ad, it answers with an ad error event.
 */
package com.google.ads.interactivemedia.v3.api;

/** The loader's settings; the app keeps the defaults. */
public class ImaSdkSettings {
}
