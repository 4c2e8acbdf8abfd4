/*
 * Runs on the main thread when the app's player reaches a natural end: for an ad it tells each IMA
 * callback the ad ended, otherwise it tells the ads loader content is complete.
 */
package com.jalvilix.androidsdk.player;

import android.os.Bundle;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

class AdEndedTask implements Runnable {
    final DfpAdController controller;
    final Bundle bundle;

    AdEndedTask(DfpAdController controller, Bundle bundle) {
        this.controller = controller;
        this.bundle = bundle;
    }

    @Override
    public void run() {
        boolean isAd = bundle.getBoolean("curIsAd");
        if (isAd) {
            for (VideoAdPlayer.VideoAdPlayerCallback callback : controller.callbacks)
                callback.onEnded();
        } else {
            controller.adsLoader.contentComplete();
        }
    }
}
