/*
 * Runnable that redraws the seek bar's progress from its stored progress value, then reapplies its
 * stored ad markers, in that order.
 */
package com.jalvilix.androidsdk.player;

class AdMarkerUpdater implements Runnable {
    final JalvilixSeekBarUI seekBar;

    AdMarkerUpdater(JalvilixSeekBarUI seekBar) {
        this.seekBar = seekBar;
    }

    public void run() {
        seekBar.update(JalvilixSeekBarUI.UpdateType.PROGRESS, seekBar.progress, false);
        seekBar.setAdMarkers(seekBar.adMarkers);
    }
}
