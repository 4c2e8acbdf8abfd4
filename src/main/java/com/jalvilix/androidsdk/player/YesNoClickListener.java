/*
 * Button listener for the yes/no dialog: it records the pressed button in the parent's extras as
 * isPositive, then reports DIALOG_DISMISSED with those extras to the UI's listener if one is set.
 */
package com.jalvilix.androidsdk.player;

import android.content.DialogInterface;

import com.jalvilix.androidsdk.util.UICallback;

class YesNoClickListener implements DialogInterface.OnClickListener {
    final YesNoDialogRunnable parent;

    YesNoClickListener(YesNoDialogRunnable parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any other button value leaves isPositive as it already was in the bundle.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                parent.extras.putBoolean("isPositive", true);
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                parent.extras.putBoolean("isPositive", false);
                break;
        }

        if (parent.ui.listener != null)
            parent.ui.listener.onUIEvent(UICallback.UIEvent.DIALOG_DISMISSED, parent.extras);
    }
}
