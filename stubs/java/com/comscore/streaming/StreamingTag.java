/*
 * Stand-in for the comScore analytics library (com.comscore), which is not served to this build.
 * Plain: the called members only; nothing is sent, each call is recorded in comScore.calls.
 */
package com.comscore.streaming;

import com.comscore.analytics.comScore;

import java.util.HashMap;

public class StreamingTag {
    public void playVideoContentPart(HashMap<String, String> metadata, ContentType type) {
        comScore.calls.add("playVideoContentPart " + type + " " + new java.util.TreeMap<>(metadata));
    }

    public void playVideoAdvertisement(HashMap<String, String> metadata, AdType type) {
        comScore.calls.add("playVideoAdvertisement " + type + " " + new java.util.TreeMap<>(metadata));
    }

    public void stop() {
        comScore.calls.add("stop");
    }
}
