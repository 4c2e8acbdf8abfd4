/*
 * Tracks a single VAST ad's progress from SDK events and turns each milestone into ping requests.
 * An incoming VAST event loads a parsed ad in state NEW; the ad-started event fires the start
 * trackers, playhead events step it through first quartile, midpoint and third quartile using
 * times computed from the first playhead, and a later ad-start, content-start or video-end closes
 * it out, firing any milestones not yet reached. Each ping is published as EVENT_PING_REQUEST with
 * the tracker URL, and quartile and completion milestones also publish percentage events. The lock
 * guards vastAd across both listeners, loadAd, release and the click-through lookup.
 */
package com.jalvilix.androidsdk.player;

import android.os.Bundle;

import com.jalvilix.androidsdk.data.JalvilixEvents;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.VastAd;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public class VastAdTracker extends PlayerBase implements JalvilixEvents.InternalEventListener, JalvilixGlobals.JalvilixVideoEventListener
{
    private final String logTag = VastAdTracker.class.getSimpleName();

    /**
     * The ad being tracked, or null when none is loaded or the last one was closed out; every ping
     * is skipped while null.
     */
    private VastAd vastAd;
    /**
     * Latest playhead value, taken from "ots" when present, otherwise "ts".
     */
    private long playheadTs;
    /**
     * Reentrant because onInternalEvent holds it while calling loadAd, which locks again on the
     * same thread.
     */
    private ReentrantLock lock = null;
    /**
     * -1 until the first playhead after the ad starts; then the base for the quartile times.
     */
    private long startTs = -1;
    private enum AdState { NEW, STARTED, FIRST_QUARTILE, MIDPOINT, THIRD_QUARTILE, COMPLETE }
    /**
     * COMPLETE doubles as the idle state; loadAd moves it to NEW.
     */
    private AdState adState = AdState.COMPLETE;
    /**
     * Playhead values for 25%, 50% and 75%, filled once per ad when startTs is first set.
     */
    private long[] quartileTs = new long[3];

    protected VastAdTracker() {
        super();
        lock = new ReentrantLock();
    }

    /**
     * Replaces the tracked ad and resets tracking; returns false only when this tracker is closed.
     */
    protected boolean loadAd(VastAd ad) {
        if (isClosed()) {
            AnvtLog.e(logTag, getClass() + " is called after being closed.");
            return false;
        }

        lock.lock();
        try {
            vastAd = ad;
        } finally { lock.unlock(); }

        // Resetting startTs makes the next playhead after start recompute the quartile times from
        // this ad's duration.
        startTs = -1;
        adState = AdState.NEW;
        return true;
    }

    @Override
    public boolean onVideoEvent(JalvilixGlobals.VideoEvent event, Bundle data) {
        if (isClosed()) {
            return false;
        }

        lock.lock();
        try {
            // Pause and resume ping in any state; pingTrackers sends nothing when no ad is loaded.
            if (event == JalvilixGlobals.VideoEvent.VIDEO_PAUSED) {
                pingTrackers("pause");
            } else if (event == JalvilixGlobals.VideoEvent.VIDEO_RESUMED) {
                pingTrackers("resume");
            } else if (event == JalvilixGlobals.VideoEvent.STREAMINFO_AD_STARTED && (vastAd != null && adState == AdState.NEW)) {
                // A loaded ad has started playing
                pingTrackers("creativeView");
                pingTrackers("impression");
                pingTrackers("start");
                // Only the first ad-start after a load moves NEW to STARTED; a later ad-start
                // fails this test and the next branch closes the ad out.
                adState = AdState.STARTED;
            }  else if ((event == JalvilixGlobals.VideoEvent.STREAMINFO_AD_STARTED ||
                    event == JalvilixGlobals.VideoEvent.STREAMINFO_CONTENT_STARTED ||
                    event == JalvilixGlobals.VideoEvent.VIDEO_ENDED) && vastAd != null) {

                //Hurry Vast.
                if (adState == AdState.THIRD_QUARTILE) {
                    // An ad that reached the third quartile through playhead events needs only
                    // complete; any earlier state goes through completeRemainingEvents, which
                    // fires every skipped milestone.
                    pingTrackers("complete");
                    adState = AdState.COMPLETE;

                    JalvilixSDK.publishInternalEvent(JalvilixEvents.InternalEvent.EVENT_AD_COMPLETE, null);
                } else {
                    completeRemainingEvents();
                }

                // Dropping the ad stops further playhead tracking until the next load.
                vastAd = null;
            } else if (event == JalvilixGlobals.VideoEvent.VIDEO_PLAYHEAD) {
                // "ots" takes precedence over "ts" when both keys are present.
                String playHeadkey = "ts";
                if (data.containsKey("ots"))
                    playHeadkey = "ots";
                playheadTs = data.getLong(playHeadkey);

                if (adState == AdState.STARTED && vastAd != null) {
                    // The first playhead after start only records the base; no quartile is tested
                    // on that same event.
                    if (startTs == -1) {
                        startTs = playheadTs;
                        // Integer division drops the remainder: duration 30 with start 1000 gives
                        // quartile 7 and times 1007, 1014 and 1021.
                        int quartile = vastAd.getDuration()/4;
                        for (int i = 0; i < 3; i ++)
                            quartileTs[i] = startTs + (i+1)*quartile;

                        AnvtLog.d("VAST_TS","SET TS \t" + playheadTs + " " + quartileTs[0] + " | " + quartileTs[1] + " | " + quartileTs[2] + "\t" + vastAd.getDuration());
                    } else if (playheadTs > quartileTs[0]) {
                        adState = AdState.FIRST_QUARTILE;
                        pingTrackers("firstQuartile");

                        AnvtLog.d("VAST_TS","1/4\t" + playheadTs + " " + quartileTs[0] + " | " + quartileTs[1] + " | " + quartileTs[2] + "\t" + vastAd.getDuration());
                        //Push the ad 25% completion event.
                        JalvilixSDK.publishInternalEvent(JalvilixEvents.InternalEvent.EVENT_AD_25_PERCENT, null);
                    }
                } else if (playheadTs > quartileTs[1] && vastAd != null && adState == AdState.FIRST_QUARTILE) {
                    // Each playhead event advances at most one milestone, so a jump past several
                    // boundaries is caught up over the following events.
                    adState = AdState.MIDPOINT;
                    pingTrackers("midpoint");

                    AnvtLog.d("VAST_TS","2/4\t" + playheadTs + " " + quartileTs[0] + " | " + quartileTs[1] + " | " + quartileTs[2] + "\t" + vastAd.getDuration());
                    //Push the ad 50% completion event.
                    JalvilixSDK.publishInternalEvent(JalvilixEvents.InternalEvent.EVENT_AD_50_PERCENT, null);
                } else if (playheadTs > quartileTs[2] && vastAd != null && adState == AdState.MIDPOINT) {
                    // THIRD_QUARTILE is the last state playhead events reach; complete is sent
                    // only when a later start or end event closes the ad out.
                    adState = AdState.THIRD_QUARTILE;
                    pingTrackers("thirdQuartile");

                    AnvtLog.d("VAST_TS","3/4\t" + playheadTs + " " + quartileTs[0] + " | " + quartileTs[1] + " | " + quartileTs[2] + "\t" + vastAd.getDuration());
                    //Push the ad 75% completion event.
                    JalvilixSDK.publishInternalEvent(JalvilixEvents.InternalEvent.EVENT_AD_75_PERCENT, null);
                }
            }
        } finally { lock.unlock(); }
        return false;
    }

    /**
     * Fires, in order, every milestone not yet reached, then complete. Each if tests the state the
     * one before it set, so they cascade: from FIRST_QUARTILE it sends midpoint and thirdQuartile,
     * then complete, while from THIRD_QUARTILE no if matches and only complete is sent. Both
     * callers have already checked that vastAd is non-null, which the log line needs.
     */
    private void completeRemainingEvents() {
        AnvtLog.d(logTag, "Hurry Vast mediaTS:" + (playheadTs - startTs) + " dur" + vastAd.getDuration() + " state" + adState);

        if (adState == AdState.NEW) {
            pingTrackers("creativeView");
            pingTrackers("impression");
            pingTrackers("start");
            adState = AdState.STARTED;
            AnvtLog.d(logTag, "Vast push started.");
        }

        if (adState == AdState.STARTED) {
            pingTrackers("firstQuartile");
            adState = AdState.FIRST_QUARTILE;
            AnvtLog.d(logTag, "Vast push firstQuartile.");
            JalvilixSDK.publishInternalEvent(JalvilixEvents.InternalEvent.EVENT_AD_25_PERCENT, null);
        }

        if (adState == AdState.FIRST_QUARTILE) {
            pingTrackers("midpoint");
            adState = AdState.MIDPOINT;
            AnvtLog.d(logTag, "Vast push midpoint.");
            JalvilixSDK.publishInternalEvent(JalvilixEvents.InternalEvent.EVENT_AD_50_PERCENT, null);
        }

        if (adState == AdState.MIDPOINT) {
            pingTrackers("thirdQuartile");
            adState = AdState.COMPLETE;
            AnvtLog.d(logTag, "Vast push thirdQuartile.");
            JalvilixSDK.publishInternalEvent(JalvilixEvents.InternalEvent.EVENT_AD_75_PERCENT, null);
        }
        // complete and EVENT_AD_COMPLETE are sent whatever the starting state.
        pingTrackers("complete");
        AnvtLog.d(logTag, "Vast push complete.");
        JalvilixSDK.publishInternalEvent(JalvilixEvents.InternalEvent.EVENT_AD_COMPLETE, null);
        adState = AdState.COMPLETE;
    }

    @Override
    public boolean onInternalEvent(JalvilixEvents.InternalEvent event, Bundle data) {

        if (isClosed()) {
            return false;
        }

        lock.lock();
        try {

            if (event == JalvilixEvents.InternalEvent.EVENT_INCOMING_VAST_AD) {
                //vast ad came
                if (vastAd != null) {
                    //already vast ad, simulate complete
                    //hurry up the completion events
                    completeRemainingEvents();
                }

                // If parsing or building the ad throws JSONException, it is logged with the raw
                // string and loadAd is not called.
                String vastJSONStr = data.getString("vast");
                try {
                    JSONObject vastJSON = new JSONObject(vastJSONStr);
                    // loadAd locks again; the reentrant lock allows that on this thread.
                    loadAd(new VastAd(vastJSON));
                } catch (JSONException e) {
                    AnvtLog.e(logTag, "Unable to parse vast json: " + e.getLocalizedMessage() + "\t\t" + vastJSONStr);
                }
            } else if (event == JalvilixEvents.InternalEvent.EVENT_VAST_CLICKED)
                pingTrackers("ClickTracking");
        } finally { lock.unlock(); }

        return false;
    }

    /**
     * Looks up tracker URLs by the lowercased event name, so "ClickTracking" matches
     * "clicktracking", and publishes one EVENT_PING_REQUEST per URL with reason and url extras.
     * Nothing is sent when there is no ad, no name, no tracker map or no entry for the name. Every
     * caller already holds the lock.
     */
    private void pingTrackers(String pvEvent) {

        if (vastAd == null || pvEvent == null) return;
        // US locale keeps the lowercasing independent of the device language.
        String vastEvent = pvEvent.toLowerCase(Locale.US);

        if (vastAd.getTrackers() == null || vastAd.getTrackers().get(vastEvent) == null) {
            AnvtLog.i(logTag, "Cannot ping " + vastEvent + "Event tracker not found.");
            return;
        }

        ArrayList<String> trackers = vastAd.getTrackers().get(vastEvent);
        for (String tracker : trackers) {
            Bundle extras = new Bundle();
            extras.putString("reason", vastEvent);
            extras.putString("url", tracker);
            AnvtLog.d(logTag, "Ping for " + vastEvent);

            JalvilixSDK.publishInternalEvent(JalvilixEvents.InternalEvent.EVENT_PING_REQUEST, extras);
        }
    }

    /**
     * Returns the first ClickThrough URL of the current ad, or null when closed, with no ad, no
     * entry or an empty list.
     */
    protected String getClickThroughUrl() {

        if (isClosed()) {
            AnvtLog.e(logTag, getClass() + " is called after being closed.");
            return null;
        }

            lock.lock();
            try {
                String vastEvent = "ClickThrough".toLowerCase(Locale.US);
                if (vastAd == null || vastAd.getTrackers().get(vastEvent) == null) return null;
                if (vastAd.getTrackers().get(vastEvent).size() > 0) return vastAd.getTrackers().get(vastEvent).get(0);
            } finally { lock.unlock(); }

        return null;
    }

    @Override
    public void close() {
        // Tracking state is released before the base close.
        release();
        super.close();
    }

    @Override
    public void release() {
        lock.lock();
        try {
            vastAd = null;
        } finally { lock.unlock(); }
        adState = AdState.COMPLETE;
    }
}
