/*
 * Android Handler that turns UiMessage codes into calls on the controller's overlay, control bar
 * and caption manager, on the thread of the looper it was given. handleMessage casts msg.obj to a
 * Bundle when present and tests msg.what against each UiMessage in turn, so the first match wins
 * and codes that match none go to the base Handler. Most branches skip their call when the target
 * component is null. The click, video-size and CC-button branches use the components directly.
 * Showing and hiding the control bar use 450 ms fades, and HideViewListener makes the bar
 * invisible once the fade-out ends.
 */
package com.jalvilix.androidsdk.player;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixSDK;

class UiMessageHandler extends Handler
{
    /**
     * Its overlayUI, controlBar, ccManager and context are read fresh on every message rather than
     * stored here.
     */
    final UiController controller;

    UiMessageHandler(UiController controller, Looper looper)
    {
        // Every branch touches views, so this must be the UI thread's looper.
        super(looper);
        this.controller = controller;
    }

    @Override
    public void handleMessage(Message msg)
    {
        int msgType = msg.what;
        // Branches that read fields from msgObject expect the sender to have attached a Bundle as
        // obj.
        Bundle msgObject = null;

        if (msg.obj != null)
        {
            msgObject = (Bundle) msg.obj;
        }

        if (UiController.UiMessage.ShowSpinningWheel.matches(msgType))
        {
            if (null != controller.overlayUI)
            {
                controller.overlayUI.showSpinningWheel();
            }
        }
        else if (UiController.UiMessage.HideSpinningWheel.matches(msgType))
        {
            if (null != controller.overlayUI)
            {
                controller.overlayUI.hideSpinningWheel();
            }
        }
        else if (UiController.UiMessage.ClearCCText.matches(msgType))
        {
            if (null != controller.ccManager)
            {
                controller.ccManager.clearCC();
            }
        }
        else if (UiController.UiMessage.HideAdFullScreenButton.matches(msgType))
        {
            if (null != controller.overlayUI)
            {
                controller.overlayUI.setAdFullScreenButtonVisibility(View.GONE);
            }
        }
        else if (UiController.UiMessage.HideBlackScreen.matches(msgType))
        {
            if (null != controller.overlayUI)
            {
                controller.overlayUI.hideBlackScreen();
            }
        }
        else if (UiController.UiMessage.HideControlBar.matches(msgType))
        {
            if (null != controller.controlBar && null != controller.context)
            {
                // The bar stays VISIBLE during the fade and is set INVISIBLE only when
                // HideViewListener sees the animation end.
                Animation controlBarAnimation = AnimationUtils.loadAnimation(controller.context, android.R.anim.fade_out);
                controlBarAnimation.setDuration(450);
                controlBarAnimation.setAnimationListener(new HideViewListener(this));

                // With isTest set, the visibility changes at once, before the animation starts; a
                // missing key counts as false.
                if (msgObject.getBoolean("isTest", false))
                {
                    controller.controlBar.setVisibility(View.INVISIBLE);
                }

                controller.controlBar.startAnimation(controlBarAnimation);
            }
        }
        else if (UiController.UiMessage.NewCC.matches(msgType))
        {
            String metadata = msgObject.getString("text");
            if (null != controller.ccManager)
            {
                controller.ccManager.displayCaption(metadata);
            }
        }
        else if (UiController.UiMessage.OnCCAvailable.matches(msgType))
        {
            final JalvilixPlayerUI.ControlBarButtons button = JalvilixPlayerUI.ControlBarButtons.CC;

            if (null != controller.controlBar)
            {
                // Making the CC button visible does not turn captions on; that happens through
                // CC_BUTTON_CLICK.
                controller.controlBar.setButtonVisibility(button, View.VISIBLE);
            }
        }
        else if (UiController.UiMessage.SetAdMarkers.matches(msgType))
        {
            double[] markers = msgObject.getDoubleArray("markers");

            if (null != controller.controlBar)
            {
                controller.controlBar.setAdMarkers(markers);
            }
        }
        else if (UiController.UiMessage.SetDelayedLive.matches(msgType))
        {
            // Bundle getters return false or 0 for a missing key, so absent fields here turn the
            // feature off or set zero.
            boolean delayedLive = msgObject.getBoolean("liveDelayed");

            if (null != controller.controlBar)
            {
                controller.controlBar.setDelayedLive(delayedLive);
            }
        }
        else if (UiController.UiMessage.SetIsOnError.matches(msgType))
        {
            boolean onError = msgObject.getBoolean("onError");

            // Returning early is equivalent to skipping the branch, since nothing follows the
            // if-chain.
            if (controller.overlayUI == null)
            {
                return;
            }

            if (onError)
            {
                controller.overlayUI.setOverlayButtonVisibility(JalvilixPlayerUI.OverlayButtonTypes.ERROR, View.VISIBLE);
            }
            else
            {
                controller.overlayUI.setOverlayButtonVisibility(JalvilixPlayerUI.OverlayButtonTypes.ERROR, View.INVISIBLE);
            }
        }
        else if (UiController.UiMessage.SetIsPaused.matches(msgType))
        {
            boolean isPaused = msgObject.getBoolean("isPaused");

            if (controller.overlayUI == null)
            {
                return;
            }

            if (!isPaused)
            {
                controller.overlayUI.setOverlayButtonVisibility(JalvilixPlayerUI.OverlayButtonTypes.PLAY, View.INVISIBLE);
            }
            else
            {
                controller.overlayUI.setOverlayButtonVisibility(JalvilixPlayerUI.OverlayButtonTypes.PLAY, View.VISIBLE);
            }
        }
        else if (UiController.UiMessage.SetMode.matches(msgType))
        {
            // The stored int is mapped back to a Mode by getMode before being applied.
            JalvilixControlBarUI.Mode mode = JalvilixControlBarUI.Mode.getMode(msgObject.getInt("mode"));

            if (null != controller.controlBar)
            {
                controller.controlBar.setPlaybackMode(mode);
            }

        }
        else if (UiController.UiMessage.SetSeekProgress.matches(msgType))
        {
            int progress = msgObject.getInt("progress");

            if (null != controller.controlBar)
            {
                controller.controlBar.setSeekProgress(progress);
            }
        }
        else if (UiController.UiMessage.SetStartPlaying.matches(msgType))
        {
            if (null != controller.controlBar)
            {
                // Only ever sets the playing state to true; UpdatePlayIcon sets it either way.
                controller.controlBar.setPlaying(true);
            }
        }
        else if (UiController.UiMessage.SetTitle.matches(msgType))
        {
            String title = msgObject.getString("title");

            if (null != controller.controlBar)
            {
                controller.controlBar.setVideoTitle(title, true);
            }
        }
        else if (UiController.UiMessage.SetVODTimes.matches(msgType))
        {
            // current and duration are passed as read; a missing key gives 0.
            final long time = msgObject.getLong("current");
            final long total = msgObject.getLong("duration");

            if (null != controller.controlBar)
            {
                controller.controlBar.setVideoTime(time, total);
            }
        }
        else if (UiController.UiMessage.ShowAdFullScreenButton.matches(msgType))
        {
            if (null != controller.overlayUI)
            {
                controller.overlayUI.setAdFullScreenButtonVisibility(View.VISIBLE);
            }
        }
        else if (UiController.UiMessage.ShowBlackScreen.matches(msgType))
        {
            if (null != controller.overlayUI)
            {
                controller.overlayUI.showBlackScreen();
            }
        }
        else if (UiController.UiMessage.ShowDialog.matches(msgType))
        {
            String message = msgObject.getString("message");
            String buttonText = msgObject.getString("buttonText");
            Bundle bundle = msgObject.getBundle("bundle");

            if (null != controller.overlayUI)
            {
                controller.overlayUI.showMessageDialog(message, buttonText, bundle);
            }
        }
        else if (UiController.UiMessage.ShowYesNoDialog.matches(msgType))
        {
            String message = msgObject.getString("message");
            Bundle bundle = msgObject.getBundle("bundle");

            if (null != controller.overlayUI)
            {
                controller.overlayUI.showYesNoDialog(message, bundle);
            }
        }
        else if (UiController.UiMessage.UpdatePlayIcon.matches(msgType))
        {
            boolean isPlaying = msgObject.getBoolean("isPlaying");

            if (null != controller.controlBar)
            {
                controller.controlBar.setPlaying(isPlaying);
            }
        }
        else if (UiController.UiMessage.UpdateUI.matches(msgType))
        {
            // Acts only when isStarting is true and the overlay, control bar and caption manager
            // all exist. An ad start hides the black screen and spinner, shows the ad full-screen
            // button, hides the seek bar for VOD, clears captions and resets the ad UI. A content
            // start on VOD shows the seek bar again.
            boolean isReset = msgObject.getBoolean("isStarting");
            boolean isAd = msgObject.getBoolean("isAd");
            boolean isVOD = msgObject.getBoolean("isVOD");

            if (controller.overlayUI != null && controller.controlBar != null && controller.ccManager != null)
            {
                if (isReset)
                {
                    controller.overlayUI.hideBlackScreen();
                    controller.overlayUI.hideSpinningWheel();

                    if (isAd)
                    {
                        controller.overlayUI.setAdFullScreenButtonVisibility(View.VISIBLE);

                        // If we're streaming a VOD we don't want to show the scrub bar while ad is playing
                        if (isVOD)
                        {
                            controller.controlBar.setButtonVisibility(JalvilixPlayerUI.ControlBarButtons.SEEKBAR, View.INVISIBLE);
                        }
                        controller.ccManager.clearCC();
                        controller.resetAdUi();
                    }
                    else
                    {
                        if (isVOD)
                        {
                            controller.controlBar.setButtonVisibility(JalvilixPlayerUI.ControlBarButtons.SEEKBAR, View.VISIBLE);
                        }
                    }
                }
            }
        }
        else if (UiController.UiMessage.ResetComponent.matches(msgType))
        {
            // The overlay and control bar are reset independently, each only if present; the
            // caption manager is not touched.
            if (null != controller.overlayUI)
            {
                controller.overlayUI.reset();
            }

            if (null != controller.controlBar)
            {
                controller.controlBar.reset();
            }
        }
        else if (UiController.UiMessage.AddDebugMessage.matches(msgType))
        {
            String messageText = msgObject.getString("msg");

            if (null != controller.overlayUI)
            {
                controller.overlayUI.addDebugMessage(messageText);
            }
        }
        else if (UiController.UiMessage.ShowControlBar.matches(msgType))
        {
            if (null != controller.controlBar && null != controller.context)
            {
                Animation controlBarAnimation = AnimationUtils.loadAnimation(controller.context, android.R.anim.fade_in);
                controlBarAnimation.setDuration(450);
                // The bar is raised above its siblings and made VISIBLE before the 450 ms fade-in
                // starts; autoHideControlBar is called only after that.
                controller.controlBar.bringToFront();
                controller.controlBar.setVisibility(View.VISIBLE);
                controller.controlBar.startAnimation(controlBarAnimation);
                controller.autoHideControlBar();
            }
        }
        else if (UiController.UiMessage.CC_BUTTON_CLICK.matches(msgType))
        {
            boolean isActive;
            Bundle buttonBundle = msgObject.getBundle("bundle");
            // isFromUser holds the negation of the bundle's fromUser flag: fromUser false or
            // missing leads to disableCC, and fromUser true leads to enableCC.
            boolean isFromUser = !buttonBundle.getBoolean("fromUser");

            // If determined this was from the handler (ie. not a user action) then just disable CC
            if (isFromUser)
            {
                isActive = controller.ccManager.disableCC();
            }
            // Else this is from the UI, so enable CC
            else
            {
                isActive = controller.ccManager.enableCC();
            }

            // The button's active state follows the boolean returned by disableCC or enableCC, not
            // the requested state.
            controller.controlBar.setButtonActive(JalvilixPlayerUI.ControlBarButtons.CC, isActive);
        }
        else if (UiController.UiMessage.FULLSCREEN_BUTTON_CLICK.matches(msgType))
        {
            Bundle fullScreenData = new Bundle();

            // Full screen is active, so turn it off
            if (controller.controlBar.isButtonActive(JalvilixPlayerUI.ControlBarButtons.FULLSCREEN))
            {
                controller.overlayUI.setFullScreen(false);
                controller.controlBar.setButtonActive(JalvilixPlayerUI.ControlBarButtons.FULLSCREEN, false);
                fullScreenData.putBoolean("isFullScreenOn", false);
                JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEOVIEW_FULLSCREEN_OFF_REQUESTED, fullScreenData);
            }
            else
            {
                controller.overlayUI.setFullScreen(true);
                controller.controlBar.setButtonActive(JalvilixPlayerUI.ControlBarButtons.FULLSCREEN, true);
                fullScreenData.putBoolean("isFullScreenOn", true);
                JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEOVIEW_FULLSCREEN_ON_REQUESTED, fullScreenData);
            }
        }
        else if (UiController.UiMessage.SetVideoSize.matches(msgType))
        {
            final int vw = msgObject.getInt("width");
            final int vh = msgObject.getInt("height");

            // Width and height are passed to the overlay as received.
            controller.overlayUI.setVideoViewSize(vw, vh);
        }
        else
        {
            // Codes that match no UiMessage fall through to the base Handler.
            super.handleMessage(msg);
        }
    }
}
