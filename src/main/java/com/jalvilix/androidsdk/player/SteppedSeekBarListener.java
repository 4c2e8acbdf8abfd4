/*
 * Snaps user drags on a stepped seek bar to the nearest step. It rounds progress to a step index,
 * notifies the step listener only when that index changes, then sets progress to the step's exact
 * position. Changes not made by the user are ignored.
 */
package com.jalvilix.androidsdk.player;

import android.widget.SeekBar;

class SteppedSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final JalvilixSteppedSeekBarUI seekBar;

    SteppedSeekBarListener(JalvilixSteppedSeekBarUI seekBar) {
        this.seekBar = seekBar;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            // Example: stepSize 25 and progress 62 give step 2, so the bar snaps back to 50.
            int newStep = (int) Math.round(progress / this.seekBar.stepSize);
            if (this.seekBar.currentStep != newStep) {
                this.seekBar.currentStep = newStep;
                if (this.seekBar.stepListener != null)
                    this.seekBar.stepListener.onStepChanged(this.seekBar, this.seekBar.currentStep);
            }

            // setProgress calls this listener again with fromUser false, so the snap does not
            // recurse.
            seekBar.setProgress((int) Math.round(this.seekBar.currentStep * this.seekBar.stepSize));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) { }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) { }
}
