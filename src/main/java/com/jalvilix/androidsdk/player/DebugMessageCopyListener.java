package com.jalvilix.androidsdk.player;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

/**
 * Long click to copy the whole message to clipboard.
 */
class DebugMessageCopyListener implements View.OnLongClickListener {
    final JalvilixVideoUI ui;
    final Context context;

    DebugMessageCopyListener(JalvilixVideoUI ui, Context context) {
        this.ui = ui;
        this.context = context;
    }

    /**
     * Copy the active debug message to clipboard.
     * @param view Unused.
     */
    @Override
    public boolean onLongClick(View view) {
        // Reads the debug text at click time, so the copy matches what is shown then.
        ClipboardManager cb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText("Jalvilix Debug Message", ui.debugText.getText());
        cb.setPrimaryClip(clipData);
        Toast.makeText(context, "Copied to clipboard", Toast.LENGTH_SHORT).show();

        // Returns false, so the long click is not reported as consumed.
        return false;
    }
}
