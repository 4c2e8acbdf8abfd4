/*
 * Stand-in for the heartbeat video measurement library that the SDK's heartbeat plugin reports to
 * (not in this tree, not served). Plain: nothing is sent; each call is recorded in calls.
 */
package heartbeat;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public class MediaTracker {
    public static final List<String> calls = new Vector<>();

    public void trackSessionStart(Map<String, String> info, Map<String, String> custom) {
        calls.add("sessionStart " + new TreeMap<>(info) + " " + new TreeMap<>(custom));
    }

    public void trackPlay() {
        calls.add("play");
    }

    public void trackPause() {
        calls.add("pause");
    }

    public void trackComplete() {
        calls.add("complete");
    }

    public void trackSessionEnd() {
        calls.add("sessionEnd");
    }

    public void trackError(String errorId) {
        calls.add("error " + errorId);
    }

    public void trackEvent(String event, Map<String, String> info, Map<String, String> custom) {
        calls.add(event + " " + new TreeMap<>(info) + (custom == null ? "" : " " + new TreeMap<>(custom)));
    }
}
