/*
 * Stand-in for the Amazon DTB ads SDK (not served): an ad slot size.
 */
package com.amazon.device.ads;

public class DTBAdSize {

    public DTBAdSize(int width, int height, String slotUUID) {
    }
}
