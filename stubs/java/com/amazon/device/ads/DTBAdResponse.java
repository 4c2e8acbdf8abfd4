/*
 * Stand-in for the Amazon DTB ads SDK (not served): a bid; the stand-in never makes one.
 */
package com.amazon.device.ads;

public class DTBAdResponse {
}
