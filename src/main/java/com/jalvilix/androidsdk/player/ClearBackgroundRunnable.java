/*
 * Runnable that makes the video UI's surface view background transparent when run.
 */
package com.jalvilix.androidsdk.player;

import android.graphics.Color;

class ClearBackgroundRunnable implements Runnable {
    final JalvilixVideoUI ui;

    ClearBackgroundRunnable(JalvilixVideoUI ui) {
        this.ui = ui;
    }

    public void run() {
        ui.surfaceView.setBackgroundColor(Color.TRANSPARENT);
    }
}
