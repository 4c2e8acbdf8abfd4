/*
 * Stand-in for the Amazon DTB ads SDK (not served): the bid callback.
 */
package com.amazon.device.ads;

public interface DTBAdCallback {
    void onFailure(AdError error);

    void onSuccess(DTBAdResponse response);
}
