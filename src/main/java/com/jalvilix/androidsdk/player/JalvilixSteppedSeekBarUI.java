/*
 * SeekBar subclass that holds a step size, a current step and a step listener, and installs a
 * SteppedSeekBarListener built from itself as its change listener in both constructors.
 * setStepListener sets the step size and the listener together.
 */
package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * A seek bar that moves in steps of stepSize progress units and tells its listener the step.
 */
public class JalvilixSteppedSeekBarUI extends SeekBar {

    public interface OnStepChangedListener {
        void onStepChanged(JalvilixSteppedSeekBarUI seekBar, int step);
    }

    /**
     * Stays 1 until setStepListener is called.
     */
    double stepSize = 1;
    int currentStep;
    OnStepChangedListener stepListener;

    public JalvilixSteppedSeekBarUI(Context context) {
        super(context);
        // A SeekBar holds a single change listener, so a later setOnSeekBarChangeListener call
        // would replace this one.
        setOnSeekBarChangeListener(new SteppedSeekBarListener(this));
    }

    public JalvilixSteppedSeekBarUI(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnSeekBarChangeListener(new SteppedSeekBarListener(this));
    }

    public void setStepListener(double stepSize, OnStepChangedListener listener) {
        this.stepSize = stepSize;
        this.stepListener = listener;
    }
}
