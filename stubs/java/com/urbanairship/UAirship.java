/*
 * Stand-in for the Urban Airship push SDK (not served): plain. It keeps the push tags and the
 * notifications flag the app sets; no push service is reached.
 */
package com.urbanairship;

import com.urbanairship.push.PushManager;

public class UAirship {

    private static final UAirship sShared = new UAirship();
    private final PushManager mPushManager = new PushManager();

    public static UAirship shared() {
        return sShared;
    }

    public PushManager getPushManager() {
        return mPushManager;
    }
}
