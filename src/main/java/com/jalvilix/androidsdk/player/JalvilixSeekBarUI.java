/*
 * Custom-drawn seek bar that keeps progress and secondary progress clamped to
 * MIN_PROGRESS..MAX_PROGRESS and redraws on each change. onTouch turns the touch x position into a
 * progress value and runs it through the start, change and stop handlers. These set the tracking
 * flag and forward the value to the listener. While tracking is set, updates from the player are
 * dropped, so the thumb follows the finger. onDraw paints the track, the buffered and played bars,
 * the ad markers and the thumb, using a supplied Drawable for each part where one was set and a
 * flat colour otherwise.
 */
package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The VOD seek bar of the control bar: progress 0..100, the buffered (secondary) progress, and a
 * mark at each ad break (its position in percent of the video).
 */
public class JalvilixSeekBarUI extends View implements SeekBarView {

    public enum UpdateType { PROGRESS, SECONDARY_PROGRESS }

    float progress = MIN_PROGRESS;
    float secondaryProgress = MIN_PROGRESS;
    /**
     * Marker positions use the same units as progress and are drawn without clamping; null draws
     * no markers.
     */
    double[] adMarkers;
    private boolean tracking;
    private SeekBarUiListener listener;
    private Drawable progressDrawable;
    private Drawable secondaryDrawable;
    private Drawable thumbDrawable;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public JalvilixSeekBarUI(Context context) {
        super(context);
        setOnTouchListener(this);
    }

    public JalvilixSeekBarUI(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnTouchListener(this);
    }

    /**
     * Sets a progress in 0..100; a value from the player is ignored while the viewer drags.
     */
    public void update(UpdateType type, float value, boolean fromUser) {
        // During a drag, player updates are dropped, but updates flagged fromUser still apply.
        if (tracking && !fromUser) {
            return;
        }
        // Values are clamped into range, so anything above MAX_PROGRESS is stored as MAX_PROGRESS.
        value = Math.max(MIN_PROGRESS, Math.min(MAX_PROGRESS, value));
        if (type == UpdateType.PROGRESS) {
            progress = value;
        } else {
            secondaryProgress = value;
        }
        // postInvalidate lets this be called from any thread.
        postInvalidate();
    }

    @Override
    public void setAdMarkers(double[] adBreaks) {
        // The array is stored as given, so later changes to it by the caller appear on the next
        // redraw.
        adMarkers = adBreaks;
        postInvalidate();
    }

    @Override
    public void setProgress(float progress) {
        update(UpdateType.PROGRESS, progress, false);
    }

    @Override
    public void setProgressDrawable(Drawable progressDrawable) {
        this.progressDrawable = progressDrawable;
    }

    @Override
    public void setThumbDrawable(Drawable thumbDrawable) {
        this.thumbDrawable = thumbDrawable;
    }

    @Override
    public void setSecondaryProgressDrawable(Drawable progressDrawable) {
        this.secondaryDrawable = progressDrawable;
    }

    @Override
    public void setJalvilixSeekBarUIListener(SeekBarUiListener seekBarUIListener) {
        listener = seekBarUIListener;
    }

    @Override
    public void onStartTrackTouchEvent() {
        tracking = true;
        if (listener != null) listener.onStartTrackTouchEvent();
    }

    @Override
    public void onProgressChangeEvent(float progress) {
        update(UpdateType.PROGRESS, progress, true);
        // The listener gets the clamped value, not the raw touch value.
        if (listener != null) listener.onProgressChangeEvent(this.progress);
    }

    @Override
    public void onStopTrackTouchEvent(float progress) {
        update(UpdateType.PROGRESS, progress, true);
        // Tracking ends before the listener runs, so any player update it triggers is accepted.
        tracking = false;
        if (listener != null) listener.onStopTrackTouchEvent(this.progress);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The width is kept at least 1 so there is no division by zero before layout. For example,
        // with no padding, a width of 200 and x = 50, the value is a quarter of MAX_PROGRESS.
        // Touches outside the bar are clamped later by update.
        float width = Math.max(1, getWidth() - getPaddingLeft() - getPaddingRight());
        float value = (event.getX() - getPaddingLeft()) * MAX_PROGRESS / width;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                onStartTrackTouchEvent();
                onProgressChangeEvent(value);
                return true;
            case MotionEvent.ACTION_MOVE:
                onProgressChangeEvent(value);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                onStopTrackTouchEvent(value);
                return true;
            // Other actions are not consumed.
            default:
                return false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int left = getPaddingLeft();
        int width = getWidth() - left - getPaddingRight();
        // The bar is 6 px tall and centred vertically; the thumb reaches 8 px beyond it on each
        // side.
        int top = getHeight() / 2 - 3;
        int bottom = top + 6;
        drawBar(canvas, null, Color.DKGRAY, left, top, left + width, bottom);
        drawBar(canvas, secondaryDrawable, Color.GRAY, left, top, left + (int) (width * secondaryProgress / MAX_PROGRESS), bottom);
        int x = left + (int) (width * progress / MAX_PROGRESS);
        drawBar(canvas, progressDrawable, Color.WHITE, left, top, x, bottom);
        if (adMarkers != null) {
            for (double marker : adMarkers) {
                // Each marker is a 4 px wide yellow strip centred on its position.
                int mx = left + (int) (width * marker / MAX_PROGRESS);
                drawBar(canvas, null, Color.YELLOW, mx - 2, top, mx + 2, bottom);
            }
        }
        // The thumb is drawn last so it sits above the bars and the markers.
        drawBar(canvas, thumbDrawable, Color.WHITE, x - 8, top - 8, x + 8, bottom + 8);
    }

    private void drawBar(Canvas canvas, Drawable drawable, int color, int l, int t, int r, int b) {
        // A supplied drawable takes priority over the fallback colour.
        if (drawable != null) {
            drawable.setBounds(l, t, r, b);
            drawable.draw(canvas);
        } else {
            paint.setColor(color);
            canvas.drawRect(l, t, r, b, paint);
        }
    }
}
