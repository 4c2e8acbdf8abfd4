/*
 * Click listener that forwards overlay clicks to the video UI's listener as OVERLAY_BUTTON_CLICK
 * with no extras, doing nothing when no listener is set.
 */
package com.jalvilix.androidsdk.player;

import android.view.View;

import com.jalvilix.androidsdk.util.UICallback;

class OverlayClickListener implements View.OnClickListener {
    final JalvilixVideoUI ui;

    OverlayClickListener(JalvilixVideoUI ui) {
        this.ui = ui;
    }

    @Override
    public void onClick(View view) {
        if (ui.listener != null)
            ui.listener.onUIEvent(UICallback.UIEvent.OVERLAY_BUTTON_CLICK, null);
    }

}
