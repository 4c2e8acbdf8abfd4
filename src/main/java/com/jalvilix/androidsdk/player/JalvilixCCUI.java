package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * The caption box: shows the current caption while captions are on. The viewer can drag it.
 */
public class JalvilixCCUI extends TextView {
    private boolean ccEnabled;

    public JalvilixCCUI(Context context) {
        super(context);
        init();
    }

    public JalvilixCCUI(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setTextColor(Color.WHITE);
        setBackgroundColor(0xAA000000);
        setVisibility(View.INVISIBLE);
        setOnTouchListener(new CcUiTouchListener(this));
    }

    public void displayCaption(String text) {
        if (!ccEnabled || text == null || text.isEmpty()) {
            clearCC();
            return;
        }
        setText(text);
        setVisibility(View.VISIBLE);
    }

    public void clearCC() {
        setText("");
        setVisibility(View.INVISIBLE);
    }

    /** Returns whether captions are now on. */
    public boolean enableCC() {
        ccEnabled = true;
        return true;
    }

    /** Returns whether captions are now on. */
    public boolean disableCC() {
        ccEnabled = false;
        clearCC();
        return false;
    }
}
