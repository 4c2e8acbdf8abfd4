/*
 * Stand-in for the cast companion library (com.google.android.libraries.cast.companionlibrary),
 * which is not served to this build. Plain: the called members only; no cast device is found.
 */
package com.google.android.libraries.cast.companionlibrary.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class MiniController extends RelativeLayout implements IMiniController {
    public MiniController(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
