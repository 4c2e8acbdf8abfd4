/*
 * Touch listener that hands every touch event on its view to the UI's surface view and returns
 * whether that view consumed it.
 */
package com.jalvilix.androidsdk.player;

import android.view.MotionEvent;
import android.view.View;

class TouchForwardListener implements View.OnTouchListener {
    final JalvilixVideoUI ui;

    TouchForwardListener(JalvilixVideoUI ui) {
        this.ui = ui;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        return ui.surfaceView.dispatchTouchEvent(motionEvent);
    }
}
