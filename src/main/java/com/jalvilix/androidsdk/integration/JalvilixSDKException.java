package com.jalvilix.androidsdk.integration;

/**
 * Thrown when the SDK is used before it is set up or with missing parts. Unchecked.
 */
public class JalvilixSDKException extends RuntimeException {

    /**
     * Only a message is carried, with no cause attached.
     */
    public JalvilixSDKException(String message) {
        super(message);
    }
}
