/*
 * Stand-in for the comScore analytics library (com.comscore), which is not served to this build.
 * Plain: the called members only; nothing is measured or sent.
 */
package com.comscore.streaming;

import java.util.HashMap;

public class StreamingTag {
    public void playVideoContentPart(HashMap<String, String> metadata, ContentType type) {
    }

    public void playVideoAdvertisement(HashMap<String, String> metadata, AdType type) {
    }

    public void stop() {
    }
}
