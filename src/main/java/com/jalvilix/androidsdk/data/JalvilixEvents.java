package com.jalvilix.androidsdk.data;

import android.os.Bundle;

/**
 * Events passed between the SDK's own components (never to the host app).
 */
public class JalvilixEvents {

    /**
     * AnalyticsManager passes each of these events to every analytics handler and never consumes
     * any.
     */
    public enum InternalEvent {
        EVENT_AD_25_PERCENT,
        EVENT_AD_50_PERCENT,
        EVENT_AD_75_PERCENT,
        EVENT_AD_COMPLETE,
        EVENT_AD_FREE_POD,
        EVENT_DIALOG_DISMISSED,
        EVENT_INCOMING_CC_TEXT,
        EVENT_INCOMING_VAST_AD,
        EVENT_NEW_BROADCAST_AD,
        EVENT_NEW_EVENT,
        EVENT_NEW_METADATA,
        EVENT_NEW_METADATA_608,
        EVENT_NEW_METADATA_TTML,
        EVENT_NEW_TIMED_METADATA,
        EVENT_PING_REQUEST,
        EVENT_SEEK_STARTED,
        EVENT_SMART_XML,
        EVENT_STREAM_BEACON,
        EVENT_STREAM_CHANGED,
        EVENT_USER_DATA,
        EVENT_VAST_CLICKED,
        HANDLE_ADOBE_COMMAND,
        HANDLE_CONFIG_COMMAND,
        PLAY_NEXT_ITEM,
        REQUEST_CC_CLEAR_FROM_TEXTBOX,
        REQUEST_CC_PRINT_TO_TEXTBOX,
        REQUEST_GO_LIVE,
        REQUEST_SEEK,
        REQUEST_TOGGLE_PP,
        SHOW_BLACK_SCREEN,
        SHOW_CLICKTHROUGH_DIALOG,
        UPDATE_PLAY_PAUSE_ICON
    }

    /**
     * Returns true when the event is consumed, which stops its dispatch to later listeners.
     */
    public interface InternalEventListener {
        boolean onInternalEvent(InternalEvent event, Bundle bundle);
    }
}
