/*
 * Translates playback state into queued UiController messages and viewer input into SDK events.
 * Public setters and the two event callbacks (video events and internal events) each build a
 * Bundle per change and pass it to controller.send, so view work happens later, in posting order,
 * on the controller's handler. The isVod flag set by setMode gates playhead handling, and isAd
 * tracks the current item across events. onUIEvent goes the other way, publishing SDK video or
 * internal events for touches, clicks and dialog answers. Each callback and release does nothing
 * once the base class reports closed.
 */
package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.jalvilix.androidsdk.data.JalvilixEvents.InternalEvent;
import com.jalvilix.androidsdk.data.JalvilixEvents.InternalEventListener;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixGlobals.VideoEvent;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.util.UICallback;

/**
 * Keeps the player views in step with playback (spinner, overlay icons, control bar, captions,
 * dialogs) and turns the viewer's touches into SDK events. Never consumes an event.
 */
public class PlayerUIManager extends PlayerBase implements JalvilixGlobals.JalvilixVideoEventListener,
        InternalEventListener, UICallback {

    /**
     * Owns the views and the main-looper handler; every view change made by this class is queued
     * through it.
     */
    private final UiController controller;
    /**
     * Whether the current item is an ad. It is set from VIDEO_STARTED and PLAY_NEXT_ITEM and
     * cleared by release.
     */
    private boolean isAd;
    /**
     * True only after setMode(VOD). Until then playhead events are ignored, and UpdateUI reports
     * isVOD as false.
     */
    private boolean isVod;

    /**
     * Builds the controller first, then registers this object as the listener of the overlay view
     * and the control bar.
     */
    public PlayerUIManager(Context context, JalvilixPlayerUI ui) {
        controller = new UiController(context, ui);
        ui.player.setListener(this);
        ui.controlBar.listener = this;
    }

    public void printDebug(String text) {
        Bundle b = new Bundle();
        b.putString("msg", text);
        controller.send(UiController.UiMessage.AddDebugMessage, b);
    }

    /**
     * Both messages go to the same queue, so the captions are cleared before the components reset.
     */
    public void resetForNextItem() {
        controller.send(UiController.UiMessage.ClearCCText);
        controller.send(UiController.UiMessage.ResetComponent);
    }

    public void setTitle(String title) {
        Bundle b = new Bundle();
        b.putString("title", title);
        controller.send(UiController.UiMessage.SetTitle, b);
    }

    /** A seek is done before the item shows: keep the old frame hidden until it starts. */
    public void prepareSeek() {
        controller.send(UiController.UiMessage.ShowBlackScreen);
    }

    /**
     * Starting to load clears any earlier error and pause flags, so the overlay shows only the
     * spinner.
     */
    public void showLoadingState() {
        controller.send(UiController.UiMessage.ShowSpinningWheel);
        setFlag(UiController.UiMessage.SetIsOnError, "onError", false);
        setFlag(UiController.UiMessage.SetIsPaused, "isPaused", false);
    }

    /**
     * The mode is sent as its ordinal, so the handler must map it back with the same enum order.
     */
    public void setMode(JalvilixControlBarUI.Mode mode) {
        isVod = mode == JalvilixControlBarUI.Mode.VOD;
        Bundle b = new Bundle();
        b.putInt("mode", mode.ordinal());
        controller.send(UiController.UiMessage.SetMode, b);
    }

    /**
     * Once a pause state is known, loading is over, so the spinner is hidden. The play icon is the
     * inverse of the flag: paused=true sends isPaused true and isPlaying false.
     */
    public void setPausedState(boolean paused) {
        controller.send(UiController.UiMessage.HideSpinningWheel);
        setFlag(UiController.UiMessage.SetIsPaused, "isPaused", paused);
        setFlag(UiController.UiMessage.UpdatePlayIcon, "isPlaying", !paused);
    }

    /**
     * The spinner is hidden and the icon set to not playing before the error flag is raised.
     */
    public void showErrorState() {
        controller.send(UiController.UiMessage.HideSpinningWheel);
        setFlag(UiController.UiMessage.UpdatePlayIcon, "isPlaying", false);
        setFlag(UiController.UiMessage.SetIsOnError, "onError", true);
    }

    /** A yes/no question; the answer comes back as EVENT_DIALOG_DISMISSED with the bundle. */
    public void showDialog(String message, Bundle bundle) {
        Bundle b = new Bundle();
        b.putString("message", message);
        b.putBundle("bundle", bundle);
        controller.send(UiController.UiMessage.ShowYesNoDialog, b);
    }

    public void toggleControls() {
        // Visibility is read from the view itself, so the choice reflects the messages already
        // handled, not those still queued.
        if (controller.controlBar.getVisibility() == View.VISIBLE) {
            controller.send(UiController.UiMessage.HideControlBar);
        } else {
            controller.send(UiController.UiMessage.ShowControlBar);
        }
    }

    /**
     * Sends the same two flags as setPausedState, but in the opposite order and without hiding the
     * spinner.
     */
    public void updatePlayPauseIcon(boolean isPlaying) {
        setFlag(UiController.UiMessage.UpdatePlayIcon, "isPlaying", isPlaying);
        setFlag(UiController.UiMessage.SetIsPaused, "isPaused", !isPlaying);
    }

    private void setFlag(UiController.UiMessage message, String key, boolean value) {
        Bundle b = new Bundle();
        b.putBoolean(key, value);
        controller.send(message, b);
    }

    private void showCaption(String text) {
        Bundle b = new Bundle();
        b.putString("text", text);
        controller.send(UiController.UiMessage.NewCC, b);
    }

    @Override
    public boolean onVideoEvent(VideoEvent event, Bundle e) {
        if (isClosed()) {
            return false;
        }
        // isAd comes from the event, while isVod is the flag from the last setMode call. Both go
        // to UpdateUI along with isStarting.
        if (event == VideoEvent.VIDEO_STARTED) {
            isAd = e.getBoolean("curIsAd");
            Bundle b = new Bundle();
            b.putBoolean("isStarting", true);
            b.putBoolean("isAd", isAd);
            b.putBoolean("isVOD", isVod);
            controller.send(UiController.UiMessage.UpdateUI, b);
            controller.send(UiController.UiMessage.SetStartPlaying);
            setFlag(UiController.UiMessage.SetIsPaused, "isPaused", false);
        } else if (event == VideoEvent.VIDEO_PLAYHEAD && isVod) {
            long current = e.getLong("ts");
            long duration = e.getLong("duration");
            Bundle times = new Bundle();
            times.putLong("current", current);
            times.putLong("duration", duration);
            controller.send(UiController.UiMessage.SetVODTimes, times);
            // A zero duration would divide by zero, so the progress update is skipped. For
            // example, current 30000 and duration 120000 give 30000*100/120000 = 25. Multiplying
            // in long before dividing keeps the fraction from truncating to 0.
            if (duration > 0) {
                Bundle progress = new Bundle();
                progress.putInt("progress", (int) (current * 100 / duration));
                controller.send(UiController.UiMessage.SetSeekProgress, progress);
            }
        } else if (event == VideoEvent.VIDEO_BUFFERING_STARTED) {
            controller.send(UiController.UiMessage.ShowSpinningWheel);
        } else if (event == VideoEvent.VIDEO_BUFFERING_COMPLETED) {
            controller.send(UiController.UiMessage.HideSpinningWheel);
        } else if (event == VideoEvent.VIDEO_PAUSED) {
            setFlag(UiController.UiMessage.SetIsPaused, "isPaused", true);
        } else if (event == VideoEvent.VIDEO_RESUMED) {
            setFlag(UiController.UiMessage.SetIsPaused, "isPaused", false);
        } else if (event == VideoEvent.STREAMINFO_ADPOD_LIST) {
            Bundle b = new Bundle();
            // The ad list is passed on as received; a missing key gives a null array.
            b.putDoubleArray("markers", e.getDoubleArray("adlist"));
            controller.send(UiController.UiMessage.SetAdMarkers, b);
        } else if (event == VideoEvent.VIDEOVIEW_SIZE_CHANGED) {
            Bundle b = new Bundle();
            b.putInt("width", e.getInt("width"));
            b.putInt("height", e.getInt("height"));
            controller.send(UiController.UiMessage.SetVideoSize, b);
        }
        return false;
    }

    @Override
    public boolean onInternalEvent(InternalEvent event, Bundle e) {
        if (isClosed()) {
            return false;
        }
        // Non-608 captions arrive as text and go through NewCC. 608 captions arrive as a byte
        // array and are drawn by the caption view.
        if (event == InternalEvent.REQUEST_CC_PRINT_TO_TEXTBOX && !e.getBoolean("is608")) {
            showCaption(e.getString("caption"));
        } else if (event == InternalEvent.REQUEST_CC_PRINT_TO_TEXTBOX) {
            final byte[] pairs = e.getByteArray("caption");
            // The drawing is handed to ccManager.post rather than done here. pairs is final so the
            // anonymous Runnable can capture it.
            controller.ccManager.post(new Runnable() {
                @Override
                public void run() {
                    controller.ccManager.display608(pairs);
                }
            });
        } else if (event == InternalEvent.EVENT_INCOMING_CC_TEXT) {
            // Captions are announced as available first; a missing nested bundle then only enables
            // captions and shows no text.
            controller.send(UiController.UiMessage.OnCCAvailable);
            Bundle caption = e.getBundle("bundle");
            if (caption != null) {
                showCaption(caption.getString("caption"));
            }
        } else if (event == InternalEvent.REQUEST_CC_CLEAR_FROM_TEXTBOX) {
            controller.send(UiController.UiMessage.ClearCCText);
        } else if (event == InternalEvent.EVENT_NEW_METADATA_TTML || event == InternalEvent.EVENT_NEW_METADATA_608) {
            controller.send(UiController.UiMessage.OnCCAvailable);
        } else if (event == InternalEvent.SHOW_BLACK_SCREEN) {
            controller.send(UiController.UiMessage.ShowBlackScreen);
        } else if (event == InternalEvent.PLAY_NEXT_ITEM) {
            // The key here is lowercase "isad", unlike "curIsAd" in VIDEO_STARTED.
            isAd = e.getBoolean("isad");
            controller.send(isAd ? UiController.UiMessage.ShowAdFullScreenButton : UiController.UiMessage.HideAdFullScreenButton);
        }
        return false;
    }

    @Override
    public void onUIEvent(UIEvent event, Bundle bundle) {
        if (isClosed()) {
            return;
        }
        // Views may report without data. An empty bundle keeps the publish calls and the
        // putBoolean below from getting null.
        if (bundle == null) {
            bundle = new Bundle();
        }
        // Every UIEvent constant has a case here, so a new constant needs a case too, or it is
        // silently ignored.
        switch (event) {
            case SURFACE_VIEW_TOUCH_EVENT:
            case VIDEO_VIEW_CLICK:
                // A touch on the surface and a click on the video view both become the same tap
                // event.
                JalvilixSDK.publishVideoEvent(VideoEvent.VIDEOVIEW_TABBED, bundle);
                break;
            case SWIPE:
                JalvilixSDK.publishVideoEvent(VideoEvent.VIDEOVIEW_SWIPED, bundle);
                break;
            case OVERLAY_BUTTON_TOUCH_EVENT:
            case OVERLAY_BUTTON_CLICK:
                JalvilixSDK.publishInternalEvent(InternalEvent.REQUEST_TOGGLE_PP, bundle);
                break;
            case FULLSCREEN_BUTTON_CLICK:
                // Fullscreen and caption clicks stay inside the UI: they are queued to the
                // controller instead of published.
                controller.send(UiController.UiMessage.FULLSCREEN_BUTTON_CLICK);
                break;
            case CC_BUTTON_CLICK:
                Bundle b = new Bundle();
                // The view's bundle is nested under "bundle" rather than sent as the message data
                // itself.
                b.putBundle("bundle", bundle);
                controller.send(UiController.UiMessage.CC_BUTTON_CLICK, b);
                break;
            case SHOW_YES_NO_YES_CLICK:
            case SHOW_YES_NO_NO_CLICK:
                // Both answers share one event, and isPositive tells them apart. It is written
                // into the view's own bundle, which is then published.
                bundle.putBoolean("isPositive", event == UIEvent.SHOW_YES_NO_YES_CLICK);
                JalvilixSDK.publishInternalEvent(InternalEvent.EVENT_DIALOG_DISMISSED, bundle);
                break;
            case SHOW_MESSAGE_BUTTON_CLICK:
            case DIALOG_DISMISSED:
                // Dismissing a plain message, or any dialog, publishes the same event without an
                // isPositive value.
                JalvilixSDK.publishInternalEvent(InternalEvent.EVENT_DIALOG_DISMISSED, bundle);
                break;
        }
    }

    @Override
    protected void release() {
        // Only the ad flag is reset; isVod keeps the value from the last setMode.
        if (isClosed()) {
            return;
        }
        isAd = false;
    }

    @Override
    protected void close() {
        // Posted to the controller's handler, so it runs after the UI messages already queued
        // there. super.close runs right away, before it.
        controller.handler.post(new ClearHandlerRunnable(controller));
        super.close();
    }
}
