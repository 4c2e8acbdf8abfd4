/*
 * Stand-in for the comScore analytics library (com.comscore), which is not served to this build.
 * Plain: the called members only; nothing is measured or sent.
 */
package com.comscore.streaming;

public enum ContentType { ShortFormOnDemand, LongFormOnDemand, Live }
