/*
 * On long click, copies the current text of the video UI's debug view to the system clipboard as
 * plain text and shows a short toast.
 */
package com.jalvilix.androidsdk.player;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

class DebugCopyListener implements View.OnLongClickListener{
    final JalvilixVideoUI ui;
    final Context context;

    DebugCopyListener(JalvilixVideoUI ui, Context context) {
        this.ui = ui;
        this.context = context;
    }

    @Override
    public boolean onLongClick(View view) {
        ClipboardManager cb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText("Jalvilix Debug Message", ui.debugText.getText());
        cb.setPrimaryClip(clipData);
        Toast.makeText(context, "Copied to clipboard", Toast.LENGTH_SHORT).show();

        // Returning false leaves the long click unconsumed, so the view's own long-click handling
        // can still run.
        return false;
    }
}
