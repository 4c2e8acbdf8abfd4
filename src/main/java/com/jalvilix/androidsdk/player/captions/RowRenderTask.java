package com.jalvilix.androidsdk.player.captions;

import android.view.View;

/**
 * Shows one caption row on the UI thread: its text, and its row only while it has text.
 */
class RowRenderTask implements Runnable {
    final CaptionService.CaptionScreen screen;
    final int row;
    final String text;

    RowRenderTask(CaptionService.CaptionScreen screen, int row, String text) {
        this.screen = screen;
        this.row = row;
        this.text = text;
    }

    @Override
    public void run() {
        // row must be a valid index into both arrays and text must be non-null. INVISIBLE keeps
        // the row's space so other rows don't shift.
        screen.textViews[row].setText(text);
        screen.rowLayouts[row].setVisibility(text.isEmpty() ? View.INVISIBLE : View.VISIBLE);
    }
}
