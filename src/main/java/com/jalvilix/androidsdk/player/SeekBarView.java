/*
 * Contract for a seek bar view that is also a touch listener, with progress running from
 * MIN_PROGRESS 0 to MAX_PROGRESS 100. Implementations report touch start, moves and release
 * through their own three methods and the matching SeekBarUiListener set by
 * setJalvilixSeekBarUIListener, and accept ad break positions for markers.
 */
package com.jalvilix.androidsdk.player;

import android.graphics.drawable.Drawable;
import android.view.View;

public interface SeekBarView extends View.OnTouchListener {

    float MIN_PROGRESS = 0;
    float MAX_PROGRESS = 100;
    float SECONDARY_MAX_PROGRESS = 100;

    interface SeekBarUiListener {
        void onStartTrackTouchEvent();

        void onProgressChangeEvent(float progress);

        void onStopTrackTouchEvent(float progress);
    }

    void onStartTrackTouchEvent();

    void onProgressChangeEvent(float progress);

    void onStopTrackTouchEvent(float progress);

    void setProgress(float progress);

    void setProgressDrawable(Drawable progressDrawable);

    void setThumbDrawable(Drawable thumbDrawable);

    void setSecondaryProgressDrawable(Drawable progressDrawable);

    void setJalvilixSeekBarUIListener(SeekBarUiListener seekBarUIListener);

    void setAdMarkers(double[] adBreaks);
}
