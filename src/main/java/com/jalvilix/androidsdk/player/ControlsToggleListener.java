package com.jalvilix.androidsdk.player;

import android.view.View;

class ControlsToggleListener implements View.OnClickListener {
    final JalvilixVideoUI ui;

    ControlsToggleListener(JalvilixVideoUI ui) {
        this.ui = ui;
    }

    @Override
    public void onClick(View view) {
        // A click only clears the debug messages; nothing else is toggled.
        ui.clearDebugMessages();
    }
}
