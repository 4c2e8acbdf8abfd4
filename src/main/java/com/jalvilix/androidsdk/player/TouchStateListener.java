/*
 * Touch listener that sets the UI's autoScroll flag true on press and false on release; other
 * actions, including cancel, leave it unchanged.
 */
package com.jalvilix.androidsdk.player;

import android.view.MotionEvent;
import android.view.View;

class TouchStateListener implements View.OnTouchListener {
    final JalvilixVideoUI ui;

    TouchStateListener(JalvilixVideoUI ui) {
        this.ui = ui;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        int action = motionEvent.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            ui.autoScroll = true;
        } else if (action == MotionEvent.ACTION_UP) {
            ui.autoScroll = false;
        }
        // Returning false lets the touch continue to the view's own handling.
        return false;
    }
}
