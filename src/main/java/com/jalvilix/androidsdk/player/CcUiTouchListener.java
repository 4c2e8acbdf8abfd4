/*
 * Makes a view draggable. A down event arms dragging, and each move while armed shifts the view. A
 * cancel, or a secondary pointer lifting, disarms it. Returning true consumes every event.
 */
package com.jalvilix.androidsdk.player;

import android.view.MotionEvent;
import android.view.View;

class CcUiTouchListener implements View.OnTouchListener {
    private boolean dragging;
    final JalvilixCCUI owner;

    CcUiTouchListener(JalvilixCCUI owner) {
        this.owner = owner;
        dragging = false;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // start dragging when we touch
            dragging = true;
            break;
        case MotionEvent.ACTION_MOVE:
            if (dragging) {
                // getX and getY are relative to the view, so each move shifts it by the touch
                // point's offset from the view's own top-left corner.
                view.setX(view.getX() + motionEvent.getX());
                view.setY(view.getY() + motionEvent.getY());
            }
            break;
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_POINTER_UP:
            dragging = false;
            break;
        }
        return true;
    }
}
