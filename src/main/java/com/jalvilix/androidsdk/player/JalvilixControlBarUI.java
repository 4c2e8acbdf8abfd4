/*
 * Inflates the control bar, keeps its views in an EnumMap keyed by ControlBarButtons, and turns
 * taps into requests. Play/pause, go-live and seek go out as SDK internal events, while CC and
 * full-screen taps go to the UICallback listener. The player pushes state in through
 * setPlaybackMode, setVideoTime, setSeekProgress, setPlaying and setDelayedLive. setVideoTime
 * stores durationMs, which turns a seek-bar release into a position, so releases are ignored until
 * a positive duration has arrived.
 */
package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvilix.androidsdk.R;
import com.jalvilix.androidsdk.data.JalvilixEvents;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.util.UICallback;

import java.util.EnumMap;
import java.util.Locale;

/**
 * The control bar under the video: play/pause, title, live label, seek bar with times (VOD),
 * caption, cast and full screen buttons.
 */
public class JalvilixControlBarUI extends LinearLayout implements SeekBarView.SeekBarUiListener {

    public enum Mode {
        VOD, LIVE, AD;

        /**
         * An ordinal out of range, such as -1 or 3, falls back to VOD instead of throwing.
         */
        public static Mode getMode(int ordinal) {
            return ordinal >= 0 && ordinal < values().length ? values()[ordinal] : VOD;
        }
    }

    private final EnumMap<JalvilixPlayerUI.ControlBarButtons, View> buttons = new EnumMap<>(JalvilixPlayerUI.ControlBarButtons.class);
    /**
     * Active state is kept separately from the views; a button with no entry counts as inactive.
     */
    private final EnumMap<JalvilixPlayerUI.ControlBarButtons, Boolean> active = new EnumMap<>(JalvilixPlayerUI.ControlBarButtons.class);
    private ImageButton playPauseButton;
    private JalvilixSeekBarUI seekBar;
    private TextView titleText;
    private TextView timeText;
    private TextView liveText;
    private long durationMs;
    /**
     * Package-private and set from outside; while it is null, CC and full-screen taps are dropped.
     */
    UICallback listener;

    public JalvilixControlBarUI(Context context) {
        super(context);
        init(context);
    }

    public JalvilixControlBarUI(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setBackgroundColor(0x99000000);
        LayoutInflater.from(context).inflate(R.layout.jalvilix_control_bar, this, true);
        playPauseButton = (ImageButton) findViewById(R.id.jalvilixPlayPause);
        seekBar = (JalvilixSeekBarUI) findViewById(R.id.jalvilixSeekBar);
        titleText = (TextView) findViewById(R.id.jalvilixTitle);
        timeText = (TextView) findViewById(R.id.jalvilixTime);
        liveText = (TextView) findViewById(R.id.jalvilixLive);
        // Each of the eight ControlBarButtons values is mapped to a view, so any of them can be
        // looked up by key.
        buttons.put(JalvilixPlayerUI.ControlBarButtons.PLAY_PAUSE, playPauseButton);
        buttons.put(JalvilixPlayerUI.ControlBarButtons.SEEKBAR, seekBar);
        buttons.put(JalvilixPlayerUI.ControlBarButtons.TIME, timeText);
        buttons.put(JalvilixPlayerUI.ControlBarButtons.TITLE, titleText);
        buttons.put(JalvilixPlayerUI.ControlBarButtons.LIVE, liveText);
        buttons.put(JalvilixPlayerUI.ControlBarButtons.CC, findViewById(R.id.jalvilixCC));
        buttons.put(JalvilixPlayerUI.ControlBarButtons.CHROMECAST, findViewById(R.id.jalvilixCast));
        buttons.put(JalvilixPlayerUI.ControlBarButtons.FULLSCREEN, findViewById(R.id.jalvilixFullScreen));
        seekBar.setJalvilixSeekBarUIListener(this);

        playPauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                JalvilixSDK.publishInternalEvent(JalvilixEvents.InternalEvent.REQUEST_TOGGLE_PP, new Bundle());
            }
        });
        liveText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                JalvilixSDK.publishInternalEvent(JalvilixEvents.InternalEvent.REQUEST_GO_LIVE, new Bundle());
            }
        });
        buttons.get(JalvilixPlayerUI.ControlBarButtons.CC).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // fromUser carries the state the button would switch to, the opposite of its
                // recorded state. The bar does not change that state itself; setButtonActive has
                // to be called for that.
                bundle.putBoolean("fromUser", !isButtonActive(JalvilixPlayerUI.ControlBarButtons.CC));
                if (listener != null) listener.onUIEvent(UICallback.UIEvent.CC_BUTTON_CLICK, bundle);
            }
        });
        buttons.get(JalvilixPlayerUI.ControlBarButtons.FULLSCREEN).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onUIEvent(UICallback.UIEvent.FULLSCREEN_BUTTON_CLICK, null);
            }
        });
        // CC and cast start hidden; callers reveal them through setButtonVisibility.
        buttons.get(JalvilixPlayerUI.ControlBarButtons.CC).setVisibility(View.GONE);
        buttons.get(JalvilixPlayerUI.ControlBarButtons.CHROMECAST).setVisibility(View.GONE);
        // Starts the bar in its empty, paused state.
        reset();
    }

    public void setButtonVisibility(JalvilixPlayerUI.ControlBarButtons button, int visibility) {
        buttons.get(button).setVisibility(visibility);
    }

    public void setButtonActive(JalvilixPlayerUI.ControlBarButtons button, boolean isActive) {
        // The state is recorded and also copied into the view's activated flag.
        active.put(button, isActive);
        buttons.get(button).setActivated(isActive);
    }

    public boolean isButtonActive(JalvilixPlayerUI.ControlBarButtons button) {
        Boolean b = active.get(button);
        return b != null && b;
    }

    public void setAdMarkers(double[] markers) {
        seekBar.setAdMarkers(markers);
    }

    /** Live playback behind the live edge shows "GO LIVE", which jumps to the edge. */
    public void setDelayedLive(boolean delayed) {
        // "GO LIVE" is clickable only when playback is delayed, so tapping the plain live label
        // does nothing.
        liveText.setText(delayed ? R.string.jalvilix_go_live : R.string.jalvilix_live);
        liveText.setClickable(delayed);
    }

    public void setPlaybackMode(Mode mode) {
        // VOD shows the seek bar and time. LIVE shows the live label without time. AD shows the
        // time only. INVISIBLE keeps the seek bar's space, while GONE gives it up.
        boolean vod = mode == Mode.VOD;
        seekBar.setVisibility(vod ? View.VISIBLE : View.INVISIBLE);
        timeText.setVisibility(mode == Mode.LIVE ? View.GONE : View.VISIBLE);
        liveText.setVisibility(mode == Mode.LIVE ? View.VISIBLE : View.GONE);
    }

    public void setSeekProgress(int progress) {
        // This update is not from the user, so the seek bar ignores it during a drag.
        seekBar.update(JalvilixSeekBarUI.UpdateType.PROGRESS, progress, false);
    }

    public void setPlaying(boolean isPlaying) {
        playPauseButton.setImageResource(isPlaying ? R.drawable.pause : R.drawable.play);
    }

    public void setVideoTitle(String title, boolean show) {
        titleText.setText(title);
        titleText.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /** Shows "current / duration" as m:ss. */
    public void setVideoTime(long currentMs, long durationMs) {
        // The stored duration is also what onStopTrackTouchEvent uses to turn a release into a
        // seek position.
        this.durationMs = durationMs;
        timeText.setText(format(currentMs) + " / " + format(durationMs));
    }

    public void reset() {
        setPlaying(false);
        // Zeroed so that a release before the next setVideoTime sends no seek.
        durationMs = 0;
        seekBar.update(JalvilixSeekBarUI.UpdateType.PROGRESS, 0, false);
        seekBar.setAdMarkers(null);
        timeText.setText("");
        setDelayedLive(false);
    }

    public View getCastButton() {
        return buttons.get(JalvilixPlayerUI.ControlBarButtons.CHROMECAST);
    }

    private static String format(long ms) {
        // Negative values show as 0:00, and minutes do not roll into hours: 3725000 ms becomes
        // 3725 s, shown as "62:05".
        long s = Math.max(0, ms) / 1000;
        return String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }

    @Override
    public void onStartTrackTouchEvent() {
    }

    @Override
    public void onProgressChangeEvent(float progress) {
    }

    /** The viewer let go of the seek bar: seek to that share of the video. */
    @Override
    public void onStopTrackTouchEvent(float progress) {
        // With no known duration (zero or negative), no seek is requested.
        if (durationMs <= 0) {
            return;
        }
        Bundle bundle = new Bundle();
        // The position is the released share of the duration. With durationMs 600000 and progress
        // at a quarter of MAX_PROGRESS, the seek is to 150000 ms.
        bundle.putLong("seekPosition", (long) (durationMs * progress / SeekBarView.MAX_PROGRESS));
        JalvilixSDK.publishInternalEvent(JalvilixEvents.InternalEvent.REQUEST_SEEK, bundle);
    }
}
