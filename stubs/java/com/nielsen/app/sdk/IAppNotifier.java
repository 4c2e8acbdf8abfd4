/*
 * Stand-in for the Nielsen app SDK (com.nielsen.app.sdk), which is not served to this build.
 * Plain: the called members only; nothing is measured or sent.
 */
package com.nielsen.app.sdk;

public interface IAppNotifier {
    void onAppSdkEvent(long timestamp, int code, String description);
}
