/*
 * Stand-in for the comScore analytics library (com.comscore), which is not served to this build.
 * Plain: the called members only; nothing is measured or sent.
 */
package com.comscore.analytics;

import android.content.Context;

public class comScore {
    public static void setAppContext(Context context) {
    }

    public static void setCustomerC2(String c2) {
    }

    public static void setPublisherSecret(String secret) {
    }

    public static void setAppName(String name) {
    }

    public static void enableAutoUpdate(int intervalSeconds, boolean foregroundOnly) {
    }

    public static void onEnterForeground() {
    }

    public static void onExitForeground() {
    }
}
