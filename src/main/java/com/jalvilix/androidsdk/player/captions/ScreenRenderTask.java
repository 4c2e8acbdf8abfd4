package com.jalvilix.androidsdk.player.captions;

import android.view.View;

/**
 * Re-shows every caption row on the UI thread: a row is visible while its text view has text.
 */
class ScreenRenderTask implements Runnable {
    final CaptionService.CaptionScreen screen;

    ScreenRenderTask(CaptionService.CaptionScreen screen) {
        this.screen = screen;
    }

    @Override
    public void run() {
        // Visibility comes from the text views, so rowLayouts must be at least as long as
        // textViews. INVISIBLE keeps row positions.
        for (int i = 0; i < screen.textViews.length; i++) {
            boolean hasText = screen.textViews[i].getText().length() > 0;
            screen.rowLayouts[i].setVisibility(hasText ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
