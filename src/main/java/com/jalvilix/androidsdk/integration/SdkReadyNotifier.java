package com.jalvilix.androidsdk.integration;

import android.os.Bundle;

/**
 * Publishes the SDK_READY data event on the given SDK instance.
 */
class SdkReadyNotifier implements Runnable {
    /**
     * The SDK that receives the SDK_READY event.
     */
    final JalvilixSDKImpl sdk;

    SdkReadyNotifier(JalvilixSDKImpl sdk) {
        this.sdk = sdk;
    }

    @Override
    public void run() {
        // A fresh empty Bundle is sent, so listeners never receive null data.
        sdk.dispatchDataEvent(JalvilixGlobals.DataEvent.SDK_READY, "JalvilixSDK is ready.", new Bundle());
    }
}
