/*
 * Stand-in for the Amazon DTB ads SDK (not served): a failed bid.
 */
package com.amazon.device.ads;

public class AdError {
}
