/*
 * Posted for a stopped VIDEO_ENDED; delegates to destroyAds, which posts a further DestroyAdsTask.
 */
package com.jalvilix.androidsdk.player;

class AdsResetTask implements Runnable {
    final DfpAdController controller;

    AdsResetTask(DfpAdController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.destroyAds();
    }
}
