/*
 * A TextView caption box that shows text only while ccEnabled is set, plus a CEA-608 overlay built
 * on first use. displayCaption and clearCC drive the text box. display608 builds 15 rows in this
 * view's parent the first time it runs, then passes each batch of byte pairs to a CaptionService.
 * enableCC and disableCC set the flag and show or hide both the box and the overlay, if the
 * overlay exists yet. Building the overlay needs the parent to be a ViewGroup and the context to
 * be an Activity.
 */
package com.jalvilix.androidsdk.player;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvilix.androidsdk.player.captions.CaptionService;

/**
 * The caption box: shows the current caption while captions are on. The viewer can drag it.
 * In-stream CEA-608 captions show in 15 caption rows laid over the video, made when the first
 * arrive.
 */
public class JalvilixCCUI extends TextView {
    private boolean ccEnabled;
    private CaptionService captions608;
    private View rows608;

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
        // Dragging is handled by a CcUiTouchListener that is given this view.
        setOnTouchListener(new CcUiTouchListener(this));
    }

    public void displayCaption(String text) {
        // When captions are off, or the text is null or empty, the box is cleared and hidden so
        // stale text does not stay on screen.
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

    /** CEA-608 caption data (field-1 byte pairs) from the stream; call on the UI thread. */
    public void display608(byte[] pairs) {
        if (captions608 == null) {
            LinearLayout rows = new LinearLayout(getContext());
            rows.setOrientation(LinearLayout.VERTICAL);
            // Each of the 15 rows is a RelativeLayout wrapping one white-on-translucent TextView.
            // The rows are added with zero height, and the arrays are handed to CaptionService.
            RelativeLayout[] decorators = new RelativeLayout[15];
            TextView[] texts = new TextView[15];
            for (int i = 0; i < 15; i++) {
                decorators[i] = new RelativeLayout(getContext());
                texts[i] = new TextView(getContext());
                texts[i].setTextColor(Color.WHITE);
                texts[i].setBackgroundColor(0xAA000000);
                decorators[i].addView(texts[i]);
                rows.addView(decorators[i], new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
            }
            ((ViewGroup) getParent()).addView(rows, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            rows608 = rows;
            captions608 = new CaptionService((Activity) getContext(), 1, rows, decorators, texts);
            // The overlay starts in the current flag's state, because enableCC may have run before
            // any 608 data arrived.
            show608(ccEnabled);
        }
        // Every call, including the first, feeds its bytes to the decoder.
        captions608.decode(pairs);
    }

    private void show608(boolean on) {
        // Until 608 data has arrived there is no overlay, so toggling only changes ccEnabled.
        if (captions608 != null) {
            captions608.setVisible(on);
            rows608.setVisibility(on ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /** Returns whether captions are now on. */
    public boolean enableCC() {
        ccEnabled = true;
        show608(true);
        return true;
    }

    /** Returns whether captions are now on. */
    public boolean disableCC() {
        ccEnabled = false;
        clearCC();
        show608(false);
        return false;
    }
}
