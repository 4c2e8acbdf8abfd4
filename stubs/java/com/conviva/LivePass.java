/*
 * Stand-in for the Conviva LivePass library (com.conviva), which is not served to this build.
 * Plain: the called members only; nothing is reported.
 */
package com.conviva;

import android.content.Context;

import java.util.Map;

public class LivePass {
    public static void toggleTraces(boolean on) {
    }

    public static void initWithSettings(String customerKey, Map<String, Object> settings, Context context) {
    }

    public static void cleanupSession(int sessionId) {
    }

    public static void reportError(int sessionId, String message, int severity) {
    }

    public static void setCurrentStreamMetadata(int sessionId, Map<String, String> metadata) {
    }
}
