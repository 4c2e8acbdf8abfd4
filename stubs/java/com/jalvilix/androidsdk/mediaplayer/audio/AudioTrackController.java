/*
 * Stand-in for the player engine the video SDK ships repackaged as com.jalvilix.androidsdk.mediaplayer
 * (not in this tree and not served). Plain: only the members the SDK calls.
 */
package com.jalvilix.androidsdk.mediaplayer.audio;

public class AudioTrackController {

    public static class InitializationException extends Exception {
        public InitializationException(String message) {
            super(message);
        }
    }

    public static class WriteException extends Exception {
        public WriteException(String message) {
            super(message);
        }
    }
}
