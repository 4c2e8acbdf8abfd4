/*
 * Stand-in for the Amazon DTB ads SDK (not served): turns a bid into a Google ad request; with no
 * bids made, the request carries no bid data.
 */
package com.amazon.device.ads;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;

public enum DTBAdUtil {
    INSTANCE;

    public PublisherAdRequest.Builder createPublisherAdRequestBuilder(DTBAdResponse response) {
        return new PublisherAdRequest.Builder();
    }
}
