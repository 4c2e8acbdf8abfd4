/*
 * Animation listener for the control bar's fade-out. When the animation ends, it sets the control
 * bar to INVISIBLE, so the bar stays laid out but no longer shows. The start and repeat callbacks
 * do nothing.
 */
package com.jalvilix.androidsdk.player;

import android.view.View;
import android.view.animation.Animation;

class HideViewListener implements Animation.AnimationListener
{
    final UiMessageHandler handler;

    HideViewListener(UiMessageHandler handler)
    {
        this.handler = handler;
    }

    @Override
    public void onAnimationEnd(Animation animation)
    {
        handler.controller.controlBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) { }

    @Override
    public void onAnimationStart(Animation animation) { }
}
