/*
 * Forwards a click on the full-screen button to the video UI's listener as FULLSCREEN_BUTTON_CLICK
 * with no bundle. The listener is read at click time, and the click is dropped while it is null.
 */
package com.jalvilix.androidsdk.player;

import android.view.View;

import com.jalvilix.androidsdk.util.UICallback;

class FullScreenClickListener implements View.OnClickListener{
    final JalvilixVideoUI videoUi;

    FullScreenClickListener(JalvilixVideoUI videoUi) {
        this.videoUi = videoUi;
    }

    @Override
    public void onClick(View view) {
        if (videoUi.listener != null) {
            videoUi.listener.onUIEvent(UICallback.UIEvent.FULLSCREEN_BUTTON_CLICK, null);
        }
    }
}
