package com.jalvilix.androidsdk.util;

import android.os.Bundle;

/**
 * Receives the touches, clicks and dialog answers of the player views.
 */
public interface UICallback {

    enum UIEvent {
        DIALOG_DISMISSED,
        SHOW_MESSAGE_BUTTON_CLICK,
        SHOW_YES_NO_YES_CLICK,
        SHOW_YES_NO_NO_CLICK,
        SURFACE_VIEW_TOUCH_EVENT,
        OVERLAY_BUTTON_TOUCH_EVENT,
        OVERLAY_BUTTON_CLICK,
        FULLSCREEN_BUTTON_CLICK,
        CC_BUTTON_CLICK,
        SWIPE,
        VIDEO_VIEW_CLICK
    }

    /**
     * PlayerUIManager accepts a null bundle here and maps several events onto one SDK event.
     */
    void onUIEvent(UIEvent event, Bundle bundle);
}
