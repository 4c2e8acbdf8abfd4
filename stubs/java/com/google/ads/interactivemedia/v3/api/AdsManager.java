/*
 * Stand-in for the IMA ads SDK (com.google.ads.interactivemedia.v3), which is not served to this
 * build. Plain: only the members the video SDK calls; an ad request never yields an ad, it
 * answers with an ad error event.
 */
package com.google.ads.interactivemedia.v3.api;

public class AdsManager {
    public void addAdEventListener(AdEvent.AdEventListener l) {
    }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener l) {
    }

    public void init() {
    }

    public void start() {
    }

    public void destroy() {
    }
}
