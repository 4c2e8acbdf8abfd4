/*
 * Stand-in for the Conviva LivePass library (com.conviva), which is not served to this build.
 * Plain: the called members only; nothing is reported, each call is recorded in calls.
 */
package com.conviva;

import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public class LivePass {
    public static final List<String> calls = new Vector<>();
    private static int nextSession;

    public static void toggleTraces(boolean on) {
    }

    public static void initWithSettings(String customerKey, Map<String, Object> settings, Context context) {
        calls.add("initWithSettings " + customerKey + " " + settings);
    }

    public static int createSession(Object streamer, ConvivaContentInfo info) {
        // Ids count up from 0 in call order, and the streamer is never watched.
        int id = nextSession++;
        calls.add("createSession " + id + " " + info.assetName + " live=" + info.isLive + " " + info.streamUrl + " " + new TreeMap<>(info.tags));
        return id;
    }

    public static void cleanupSession(int sessionId) {
        calls.add("cleanupSession " + sessionId);
    }

    public static void reportError(int sessionId, String message, int severity) {
        calls.add("reportError " + sessionId + " " + message);
    }

    public static void setCurrentStreamMetadata(int sessionId, Map<String, String> metadata) {
        calls.add("setCurrentStreamMetadata " + sessionId + " " + metadata);
    }
}
