package com.jalvilix.androidsdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.jalvilix.androidsdk.integration.JalvilixGlobals;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * What an app sees of the SDK in a test: the events it is sent, in order, and a clock to let time
 * pass while the SDK's threads work.
 */
class SdkRun implements JalvilixGlobals.JalvilixVideoEventListener, JalvilixGlobals.JalvilixDataEventListener {
    static final String STREAMS = "https://stream.jalvilix.net/video/";

    /**
     * Kept in step with bundles: the bundle at index i belongs to the event at index i. Both lists
     * are only changed under this object's lock.
     */
    final List<String> events = new ArrayList<>();
    final List<Bundle> bundles = new ArrayList<>();

    @Override
    public synchronized boolean onVideoEvent(JalvilixGlobals.VideoEvent event, Bundle bundle) {
        events.add(event.name());
        // Stored as a copy, so what a test reads is the bundle as it was when the event came.
        bundles.add(new Bundle(bundle));
        // Playhead events come often, so only the first three are printed. The event was already
        // added above, so count is 1, 2 and 3 for them.
        if (event != JalvilixGlobals.VideoEvent.VIDEO_PLAYHEAD || count(event.name()) < 4) {
            System.out.println("video event " + event + " " + bundle);
        }
        return false;
    }

    @Override
    public synchronized boolean onDataEvent(JalvilixGlobals.DataEvent event, String message, Bundle bundle) {
        events.add(event.name());
        // A null bundle is stored as an empty one. This keeps both lists the same length and keeps
        // last from giving null for a data event.
        bundles.add(bundle == null ? new Bundle() : new Bundle(bundle));
        System.out.println("data event " + event + ": " + message);
        return false;
    }

    /** The host player can play this stream (of the given length in ms). */
    static void playable(String stream, int durationMs) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAMS + stream), new ShadowMediaPlayer.MediaInfo(durationMs, 10));
    }

    synchronized int count(String event) {
        int n = 0;
        for (String e : events) {
            if (e.equals(event)) n++;
        }
        return n;
    }

    /** The bundle of the last such event. */
    synchronized Bundle last(String event) {
        // Throws IndexOutOfBoundsException if the event never came, because lastIndexOf then gives
        // -1.
        return bundles.get(events.lastIndexOf(event));
    }

    /** Lets time pass until the event has come n times; false after 30 s. */
    boolean await(String event, int n) {
        // 600 rounds of 50 ms make the 30 s. The method holds no lock while it waits, so the SDK's
        // threads can add events between checks.
        for (int i = 0; i < 600; i++) {
            if (count(event) >= n) return true;
            idle(50);
        }
        return false;
    }

    /** The live threads whose names start so. */
    static int liveThreads(String namePrefix) {
        int n = 0;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith(namePrefix) && t.isAlive()) n++;
        }
        return n;
    }

    static void idle(long ms) {
        // Moves the main looper's clock so the SDK's delayed messages run. The real sleep after it
        // gives the SDK's own threads the same time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
