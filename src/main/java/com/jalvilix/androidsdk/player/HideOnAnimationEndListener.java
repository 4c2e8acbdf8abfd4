/*
 * Animation listener that acts only when the animation ends; start and repeat do nothing.
 */
package com.jalvilix.androidsdk.player;

import android.view.View;
import android.view.animation.Animation;

/**
 * Hides the debug area when the animation ends.
 */
class HideOnAnimationEndListener implements Animation.AnimationListener {
    final JalvilixVideoUI ui;

    HideOnAnimationEndListener(JalvilixVideoUI ui) {
        this.ui = ui;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // GONE also removes the area from layout, so it takes no space once hidden.
        ui.debugArea.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
