/*
 * Dialog button listener that dismisses the dialog, then reports DIALOG_DISMISSED with the extras
 * given at construction to the video UI's listener.
 */
package com.jalvilix.androidsdk.player;

import android.content.DialogInterface;
import android.os.Bundle;

import com.jalvilix.androidsdk.util.UICallback;

class DialogDismissListener implements DialogInterface.OnClickListener {
    final JalvilixVideoUI ui;
    final Bundle extras;

    DialogDismissListener(JalvilixVideoUI ui, Bundle extras) {
        this.ui = ui;
        this.extras = extras;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // With no listener the dialog still closes; only the callback is skipped.
        if (ui.listener == null) return;
        ui.listener.onUIEvent(UICallback.UIEvent.DIALOG_DISMISSED, extras);
    }
}
