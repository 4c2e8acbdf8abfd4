/*
 * Reports touches on the video view to the video UI's listener: a swipe goes as SWIPE with its
 * direction, and each finger-down goes as VIDEO_VIEW_CLICK. Every touch is still passed to the
 * superclass's onTouch.
 */
package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.jalvilix.androidsdk.util.UICallback;

class VideoUiGestureHandler extends SwipeGestureListener {
    final JalvilixVideoUI videoUi;

    VideoUiGestureHandler(JalvilixVideoUI videoUi, Context c) {
        super(c);
        this.videoUi = videoUi;
    }

    @Override
    public void onSwipe(JalvilixVideoUI.SwipeDirection direction) {
        Bundle data = new Bundle();
        // The direction is sent as its enum ordinal under "dir", so receivers must use the same
        // SwipeDirection order to map it back.
        data.putInt("dir", direction.ordinal());
        if (videoUi.listener != null) {
            videoUi.listener.onUIEvent(UICallback.UIEvent.SWIPE, data);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && videoUi.listener != null) {
                Bundle data = new Bundle();
                videoUi.listener.onUIEvent(UICallback.UIEvent.VIDEO_VIEW_CLICK, data);
        }
        return super.onTouch(v, event);
    }
}
