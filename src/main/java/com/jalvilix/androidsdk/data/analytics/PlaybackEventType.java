/*
 * Lists the playback moments a heartbeat tracker can report: session start and play, ads, seeks,
 * buffering, bitrate changes, errors, and app background and foreground.
 */
package com.jalvilix.androidsdk.data.analytics;

/**
 * The playback moments a heartbeat tracker reports.
 */
public class PlaybackEventType {

    public enum PlaybackEventKind {
        SESSION_INIT,
        PLAY,
        AD_LOADED,
        AD_STARTED,
        AD_FIRST_QUART,
        AD_MID_POINT,
        AD_THIRD_QUART,
        AD_COMPLETE,
        AD_STOPPED,
        PAUSE,
        RESUME,
        PLAY_END,
        ERROR,
        SEEK_START,
        SEEK_END,
        BITRATE_SWITCH_REQUESTED,
        BITRATE_SWITCHED,
        BUFFER_START,
        BUFFER_END,
        BACKGROUND,
        FOREGROUND
    }
}
