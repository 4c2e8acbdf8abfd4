/*
 * Stand-in for the Nielsen app SDK (com.nielsen.app.sdk), which is not served to this build.
 * Plain: the called members only; nothing is measured or sent.
 */
package com.nielsen.app.sdk;

import android.content.Context;

public class AppSdk {
    private final boolean valid;

    public AppSdk(Context context, String config, IAppNotifier notifier) {
        valid = context != null && config != null;
    }

    public boolean isValid() {
        return valid;
    }

    public void play(String channelInfo) {
    }

    public void loadMetadata(String metadata) {
    }

    public void stop() {
    }

    public void setPlayheadPosition(long seconds) {
    }

    public void sendID3(String id3) {
    }

    public String userOptOutURLString() {
        return null;
    }

    public boolean userOptOut(String url) {
        return false;
    }
}
