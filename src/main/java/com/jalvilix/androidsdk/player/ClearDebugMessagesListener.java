/*
 * Click listener bound to the video UI that clears its debug messages; the clicked view itself is
 * never used.
 */
package com.jalvilix.androidsdk.player;

import android.view.View;

class ClearDebugMessagesListener implements View.OnClickListener {
    final JalvilixVideoUI ui;

    ClearDebugMessagesListener(JalvilixVideoUI ui) {
        this.ui = ui;
    }

    @Override
    public void onClick(View view) {
        // A click only clears the debug messages.
        ui.clearDebugMessages();
    }
}
