/*
 * Stand-in for the IMA ads SDK (com.google.ads.interactivemedia.v3), which is not served to this
 * build. Plain: only the members the video SDK and the app's VideoActivity call; an ad request
 * never yields an ad, it answers with an ad error event.
 */
package com.google.ads.interactivemedia.v3.api;

public class AdErrorEvent {

    public interface AdErrorListener {
        void onAdError(AdErrorEvent event);
    }

    private final String message;

    AdErrorEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return message;
    }
}
