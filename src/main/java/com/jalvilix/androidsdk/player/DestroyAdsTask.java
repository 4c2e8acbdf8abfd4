/*
 * Destroys and drops the controller's ads manager if one exists, and clears stored ad progress so
 * getAdProgress reports time not ready.
 */
package com.jalvilix.androidsdk.player;

class DestroyAdsTask implements Runnable {
    final DfpAdController controller;

    DestroyAdsTask(DfpAdController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        if (null != controller.adsManager) {
            controller.adsManager.destroy();
            controller.adsManager = null;
        }

        controller.progressUpdate = null;
    }
}
