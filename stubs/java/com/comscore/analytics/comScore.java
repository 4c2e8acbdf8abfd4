/*
 * Stand-in for the comScore analytics library (com.comscore), which is not served to this build.
 * Plain: the called members only; nothing is sent, each call is recorded in calls.
 */
package com.comscore.analytics;

import android.content.Context;

import java.util.List;
import java.util.Vector;

public class comScore {
    public static final List<String> calls = new Vector<>();

    public static void setAppContext(Context context) {
    }

    public static void setCustomerC2(String c2) {
        calls.add("setCustomerC2 " + c2);
    }

    public static void setPublisherSecret(String secret) {
        calls.add("setPublisherSecret " + secret);
    }

    public static void setAppName(String name) {
        calls.add("setAppName " + name);
    }

    /**
     * foregroundOnly is ignored here; comScore uses it to keep updates to the foreground.
     */
    public static void enableAutoUpdate(int intervalSeconds, boolean foregroundOnly) {
        calls.add("enableAutoUpdate " + intervalSeconds);
    }

    public static void onEnterForeground() {
        calls.add("onEnterForeground");
    }

    public static void onExitForeground() {
        calls.add("onExitForeground");
    }
}
