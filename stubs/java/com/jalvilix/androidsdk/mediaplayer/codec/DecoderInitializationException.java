/*
 * Stand-in for the player engine the video SDK ships repackaged as com.jalvilix.androidsdk.mediaplayer
 * (not in this tree and not served). Plain: only the members the SDK calls.
 */
package com.jalvilix.androidsdk.mediaplayer.codec;

public class DecoderInitializationException extends Exception {
    public DecoderInitializationException(String message) {
        super(message);
    }
}
