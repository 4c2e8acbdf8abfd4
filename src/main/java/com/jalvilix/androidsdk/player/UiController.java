/*
 * Collects the overlay, control bar and caption views of a JalvilixPlayerUI and routes changes as
 * Android messages to a handler on the main looper. Each UiMessage carries a fixed what code, and
 * send attaches its Bundle as the message object. autoHideControlBar reuses the same queue to time
 * a HideControlBar message.
 */
package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

/**
 * Holds the player's views and changes them only on the main thread, through UiMessage messages
 * handled by UiMessageHandler.
 */
class UiController {
    /**
     * Delay in milliseconds before the hide queued by autoHideControlBar runs.
     */
    private static final long CONTROL_BAR_SHOW_MS = 5000;

    /**
     * matches compares only the code, so two constants sharing a code could not be told apart.
     */
    enum UiMessage {
        ShowSpinningWheel(1),
        HideSpinningWheel(2),
        ClearCCText(3),
        HideAdFullScreenButton(4),
        HideBlackScreen(5),
        HideControlBar(6),
        NewCC(7),
        OnCCAvailable(8),
        SetAdMarkers(9),
        SetDelayedLive(10),
        SetIsOnError(11),
        SetIsPaused(12),
        SetMode(13),
        SetSeekProgress(14),
        SetStartPlaying(15),
        SetTitle(16),
        SetVODTimes(17),
        ShowAdFullScreenButton(18),
        ShowBlackScreen(19),
        ShowDialog(20),
        ShowYesNoDialog(21),
        UpdatePlayIcon(22),
        UpdateUI(23),
        ResetComponent(24),
        AddDebugMessage(25),
        ShowControlBar(26),
        CC_BUTTON_CLICK(27),
        FULLSCREEN_BUTTON_CLICK(28),
        SetVideoSize(29);

        final int what;

        UiMessage(int what) {
            this.what = what;
        }

        boolean matches(int what) {
            return this.what == what;
        }
    }

    final Context context;
    final JalvilixVideoUI overlayUI;
    final JalvilixControlBarUI controlBar;
    final JalvilixCCUI ccManager;
    final UiMessageHandler handler;

    UiController(Context context, JalvilixPlayerUI ui) {
        this.context = context;
        this.overlayUI = ui.player;
        this.controlBar = ui.controlBar;
        this.ccManager = ui.ccView;
        // Bound to the main looper, so messages sent from any thread are handled on the UI thread.
        this.handler = new UiMessageHandler(this, Looper.getMainLooper());
    }

    void send(UiMessage message) {
        // Uses an empty Bundle rather than null, so every queued message carries a Bundle.
        send(message, new Bundle());
    }

    void send(UiMessage message, Bundle data) {
        handler.obtainMessage(message.what, data).sendToTarget();
    }

    /** During an ad the content's caption button is hidden. */
    void resetAdUi() {
        controlBar.setButtonVisibility(JalvilixPlayerUI.ControlBarButtons.CC, View.GONE);
    }

    /** Hides the control bar after a while unless it is shown again first. */
    void autoHideControlBar() {
        // Removing any pending hide first restarts the timer. Calls at 0 s and at 3 s hide the bar
        // at 8 s, not at 5 s.
        handler.removeMessages(UiMessage.HideControlBar.what);
        handler.sendMessageDelayed(handler.obtainMessage(UiMessage.HideControlBar.what, new Bundle()), CONTROL_BAR_SHOW_MS);
    }
}
