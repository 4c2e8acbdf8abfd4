/*
 * Stand-in for the IMA ads SDK (com.google.ads.interactivemedia.v3), which is not served to this
 * build. Plain: only the members the video SDK calls; an ad request never yields an ad, it
 * answers with an ad error event.
 */
package com.google.ads.interactivemedia.v3.api;

import java.util.ArrayList;
import java.util.List;

public class AdsLoader {

    public interface AdsLoadedListener {
        void onAdsManagerLoaded(AdsManagerLoadedEvent event);
    }

    private final List<AdsLoadedListener> loaded = new ArrayList<>();
    private final List<AdErrorEvent.AdErrorListener> errors = new ArrayList<>();

    public void addAdsLoadedListener(AdsLoadedListener l) {
        loaded.add(l);
    }

    public void removeAdsLoadedListener(AdsLoadedListener l) {
        loaded.remove(l);
    }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener l) {
        errors.add(l);
    }

    public void removeAdErrorListener(AdErrorEvent.AdErrorListener l) {
        errors.remove(l);
    }

    /** No ad is ever served: every request ends in an ad error event. */
    public void requestAds(AdsRequest request) {
        // Listeners run at once inside requestAds; IMA answers later, asynchronously.
        AdErrorEvent event = new AdErrorEvent("No ads for " + request.getAdTagUrl());
        for (AdErrorEvent.AdErrorListener l : new ArrayList<>(errors)) {
            l.onAdError(event);
        }
    }

    public void contentComplete() {
    }
}
