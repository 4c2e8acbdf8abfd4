/*
 * Stand-in for the Nielsen App SDK's AppSdk (proprietary, not served by Maven Central). A plain
 * metering engine: it checks its app info, keeps the play/metadata/playhead/end session state and
 * the user's opt-out, and reports each step to the IAppNotifier (and records it in calls) instead
 * of sending it anywhere.
 * Only the members the radio library and the video SDK call.
 */
package com.nielsen.app.sdk;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;

import java.util.List;
import java.util.Vector;

public class AppSdk {
    public static final List<String> calls = new Vector<>();

    public static final int EVENT_STARTUP = 2000;
    public static final int EVENT_PLAY = 2001;
    public static final int EVENT_METADATA = 2002;
    public static final int EVENT_PLAYHEAD = 2003;
    public static final int EVENT_END = 2004;
    public static final int EVENT_OPT_OUT = 2005;
    public static final int EVENT_FOREGROUND = 2006;
    public static final int EVENT_BACKGROUND = 2007;
    public static final int EVENT_STOP = 2008;
    public static final int EVENT_ID3 = 2009;

    /** What the opt-out page hands back when the user opts out. */
    public static final String OPT_OUT_RESULT = "nielsenappsdk://1";

    private final IAppNotifier notifier;
    private final String appId;
    private final boolean valid;
    private boolean optedOut;
    private boolean playing;
    private String lastError = "";

    public AppSdk(Context context, JSONObject appInfo, IAppNotifier notifier) {
        this.notifier = notifier;
        this.appId = opt(appInfo, "appId");
        this.valid = appId.length() > 0 && opt(appInfo, "sfcode").length() > 0
                && opt(appInfo, "appName").length() > 0;
        event(EVENT_STARTUP, valid ? "startup" : "invalid app info");
    }

    public AppSdk(Context context, String appInfo, IAppNotifier notifier) {
        this(context, parse(appInfo), notifier);
    }

    public boolean isValid() {
        return valid;
    }

    public String getLastError() {
        return lastError;
    }

    public String userOptOutURLString() {
        return "https://optout.nielsen.stubs/optout?appid=" + appId;
    }

    public boolean userOptOut(String result) {
        optedOut = OPT_OUT_RESULT.equals(result);
        event(EVENT_OPT_OUT, optedOut ? "opted out" : "opted in");
        return true;
    }

    public void play(JSONObject channelInfo) {
        if (channelInfo == null || channelInfo.optString("channelName").length() == 0) {
            lastError = "play: channelName missing";
            return;
        }
        lastError = "";
        playing = true;
        event(EVENT_PLAY, "play " + channelInfo.optString("channelName"));
    }

    public void loadMetadata(JSONObject metadata) {
        if (!playing) {
            lastError = "loadMetadata before play";
            return;
        }
        event(EVENT_METADATA, "metadata " + metadata);
    }

    public void play(String channelInfo) {
        play(parse(channelInfo));
    }

    public void loadMetadata(String metadata) {
        loadMetadata(parse(metadata));
    }

    public void sendID3(String id3) {
        if (playing) event(EVENT_ID3, "id3 " + id3);
    }

    /** Playback paused: metering pauses until the next play. */
    public void stop() {
        if (playing) event(EVENT_STOP, "stop");
        playing = false;
    }

    public void setPlayheadPosition(long position) {
        if (playing) event(EVENT_PLAYHEAD, "playhead " + position);
    }

    public void end() {
        if (playing) event(EVENT_END, "end");
        playing = false;
    }

    public void appInForeground(Activity activity) {
        event(EVENT_FOREGROUND, "foreground");
    }

    public void appInBackground(Activity activity) {
        event(EVENT_BACKGROUND, "background");
    }

    /** App info keys are read in any case (appId or appid). */
    private static String opt(JSONObject info, String key) {
        for (java.util.Iterator<String> it = info.keys(); it.hasNext(); ) {
            String k = it.next();
            if (k.equalsIgnoreCase(key)) return info.optString(k);
        }
        return "";
    }

    private static JSONObject parse(String json) {
        try {
            return new JSONObject(json);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private void event(int id, String description) {
        // An opted-out user is not metered; only the opt-out choice itself is still told.
        if (!optedOut || id == EVENT_OPT_OUT) calls.add(description);
        if (notifier != null && (!optedOut || id == EVENT_OPT_OUT)) {
            notifier.onAppSdkEvent(System.currentTimeMillis(), id, description);
        }
    }
}
