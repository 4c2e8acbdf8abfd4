package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.jalvilix.androidsdk.R;

/**
 * The view an app puts in its layout to show SDK video: the video view with its overlays, the VPAID
 * ad view, the IMA ad container, the caption view and the control bar.
 */
public class JalvilixPlayerUI extends RelativeLayout {

    public enum OverlayButtonTypes { PLAY, PAUSE, ERROR }

    public enum ControlBarButtons { PLAY_PAUSE, SEEKBAR, TIME, TITLE, LIVE, CC, CHROMECAST, FULLSCREEN }

    public enum LogoPosition { TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT }

    /**
     * Apps reach the parts through these public fields, which init fills.
     */
    public JalvilixVideoUI player;
    public JalvilixControlBarUI controlBar;
    public JalvilixVpaidView vpaidContainer;
    public JalvilixCCUI ccView;

    public JalvilixPlayerUI(Context context) {
        super(context);
        init(context);
    }

    public JalvilixPlayerUI(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public JalvilixPlayerUI(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Views come from the layout by id; if the layout holds other types there, these casts throw
     * ClassCastException.
     */
    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.jalvilix_player_ui, this, true);
        player = (JalvilixVideoUI) findViewById(R.id.jalvilixVideoUi);
        controlBar = (JalvilixControlBarUI) findViewById(R.id.jalvilixControlBar);
        vpaidContainer = (JalvilixVpaidView) findViewById(R.id.jalvilixVpaidView);
        ccView = (JalvilixCCUI) findViewById(R.id.jalvilixCCView);
    }

    /**
     * The host activity resumed: lay the views out again.
     */
    public void onResume() {
        // The video view handles resume first, and then the whole tree is laid out again.
        player.onResume();
        requestLayout();
    }
}
