/*
 * Stand-in for the IMA ads SDK (com.google.ads.interactivemedia.v3), which is not served to this
 * build. Plain: only the members the video SDK and the app's VideoActivity call; an ad request
 * never yields an ad, it answers with an ad error event.
 */
package com.google.ads.interactivemedia.v3.api;

public class AdEvent {

    public enum AdEventType { LOADED, CONTENT_PAUSE_REQUESTED, CONTENT_RESUME_REQUESTED, ALL_ADS_COMPLETED }

    public interface AdEventListener {
        void onAdEvent(AdEvent event);
    }

    private final AdEventType type;

    public AdEvent(AdEventType type) {
        this.type = type;
    }

    public AdEventType getType() {
        return type;
    }
}
