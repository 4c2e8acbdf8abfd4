/*
 * Stand-in for the Nielsen App SDK's IAppNotifier (proprietary, not served by Maven Central):
 * the callback through which the SDK reports its events.
 */
package com.nielsen.app.sdk;

public interface IAppNotifier {
    void onAppSdkEvent(long timestamp, int eventId, String description);
}
