/*
 * Runnable that creates a dialog from the UI's message builder, stores it in ui.dialog, then shows
 * it.
 */
package com.jalvilix.androidsdk.player;

class DialogShowRunnable implements Runnable {
    final JalvilixVideoUI ui;

    DialogShowRunnable(JalvilixVideoUI ui) {
        this.ui = ui;
    }

    public void run() {
        ui.dialog = ui.messageDialogBuilder.create();
        ui.dialog.show();
    }
}
