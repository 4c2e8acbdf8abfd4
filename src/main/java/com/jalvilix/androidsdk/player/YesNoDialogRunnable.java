/*
 * Runnable that shows a Yes/No alert dialog with the given message, tags the extras bundle with id
 * "YesNo", and wires both buttons to one YesNoClickListener that fills in the answer. It logs an
 * error and shows nothing when the UI's context is gone or no bundle was given.
 */
package com.jalvilix.androidsdk.player;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;

import com.jalvilix.androidsdk.util.AnvtLog;

class YesNoDialogRunnable implements Runnable {
    final JalvilixVideoUI ui;
    final Bundle extras;
    final String message;

    YesNoDialogRunnable(JalvilixVideoUI ui, Bundle extras, String message) {
        this.ui = ui;
        this.extras = extras;
        this.message = message;
    }

    public void run() {
        // A null context ends the run with only a log entry.
        Context context = ui.contextRef.get();
        if (context == null)
        {
            AnvtLog.e(JalvilixVideoUI.TAG, "showMessageDialog() fails as context is freed");
            return ;
        }

        if (extras == null) {
            AnvtLog.e(JalvilixVideoUI.TAG, "Bundle is null for YesNoDialog dialog");
            return;
        }

        // Tags the bundle later sent with DIALOG_DISMISSED, the same event DialogDismissListener
        // sends.
        extras.putString("id", "YesNo");
        YesNoClickListener listener = new YesNoClickListener(this);
        // One listener serves both buttons; it tells them apart by its which argument.
        new AlertDialog.Builder(context).setMessage(message).setPositiveButton("Yes", listener).setNegativeButton("No", listener).show();
    }
}
