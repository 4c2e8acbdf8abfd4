/*
 * Stand-in for the Amazon DTB (APS) ads SDK (not served): plain. No bid is ever made: loadAd
 * answers onFailure on the main thread, so the app goes on to its Google ad without bid data.
 */
package com.amazon.device.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class DTBAdLoader {

    private DTBAdLoader() {
    }

    public void setSizes(DTBAdSize... sizes) {
    }

    public void loadAd(final DTBAdCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onFailure(new AdError());
            }
        });
    }

    public static class Factory {
        public static DTBAdLoader createAdLoader(Context context) {
            return new DTBAdLoader();
        }
    }
}
