/*
 * Builds the player view from the video_ui layout and owns its parts: the surface the video draws
 * on, a spinner, a channel logo, a play/pause/error overlay button with error text, an ad
 * full-screen button and a sliding debug panel. Touches and clicks on these parts become
 * UICallback events for the listener given to setListener. Dialogs are built from the weakly held
 * context and shown on the main looper. Debug messages are kept in a capped list that is guarded
 * by its own monitor and drawn as one text block. Video size changes pass through to the surface
 * view, which fits itself to them.
 */
package com.jalvilix.androidsdk.player;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvilix.androidsdk.R;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.UICallback;
import com.google.android.libraries.cast.companionlibrary.widgets.IMiniController;
import com.google.android.libraries.cast.companionlibrary.widgets.MiniController;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The UI class for video player. This class maintains the overall layout of the player view.
 */

@SuppressLint("NewApi")
public class JalvilixVideoUI extends RelativeLayout {
    final static String TAG = "JalvilixVideoUI";
    RelativeLayout root;
    RelativeLayout debugArea;
    TextView debugText;
    /**
     * Receives the UI events; each sender checks it first, so events are dropped while it is null.
     */
    UICallback listener;
    /**
     * Held weakly so this view does not keep its context alive; the dialog methods check it and
     * give up once it has been cleared.
     */
    WeakReference<Context> contextRef;
    JalvilixSurfaceView surfaceView;
    AlertDialog.Builder messageDialogBuilder;
    /**
     * The dialog most recently created by showMessageDialog or showYesNoDialog.
     */
    Dialog dialog;
    /**
     * Becomes true once the user touches the debug text; from then on addDebugMessage no longer
     * jumps to the newest line, so manual scrolling is not undone.
     */
    protected boolean autoScroll = false;
    private IMiniController miniController;
    /**
     * The type last passed to showOverlayButton, null until then; isOverlayButtonShowing compares
     * against it.
     */
    private JalvilixPlayerUI.OverlayButtonTypes currentOverlayType;
    /**
     * Oldest message first; addDebugMessage and clearDebugMessages lock on this list while they
     * use it.
     */
    private ArrayList<String> debugMessages;
    private ProgressBar spinningWheel;
    private ImageView channelLogo;
    private ImageButton debugCloseButton;
    private ImageButton adFullScreenButton;
    /**
     * Upper bound on kept messages; the oldest are dropped first.
     */
    private int maxDebugMessages = 10;
    /**
     * False until setAdFullScreenButtonEnabled(true); while false, visibility requests for the ad
     * full-screen button are ignored.
     */
    private boolean adFullScreenEnabled;
    private TextView errorText;
    private ImageButton overlayButton;
    /**
     * Indexed by OverlayButtonTypes ordinal; a null slot makes showOverlayButton do nothing for
     * that type.
     */
    private Drawable[] overlayIcons;
    /**
     * Drawable resource ids, set in initView; they are -1 only before that runs.
     */
    private int fullScreenOffIcon = -1, fullScreenIcon = -1;

    /**
     * Creates a VideoUI for the passed context. Calls initView().
     *
     * @param context Context that this object will be associated to.
     */
    public JalvilixVideoUI(Context context) {
        super(context);
        initView(context);
    }

    /**
     * Creates a VideoUI for the passed context. Calls initView().
     *
     * @param context    Context that this object will be associated to.
     * @param attributes Attributes of the view.
     */

    public JalvilixVideoUI(Context context, AttributeSet attributes) {
        super(context, attributes);
        initView(context);
    }

    /**
     * Creates a VideoUI for the passed context. Calls initView().
     *
     * @param context  Context that this object will be associated to.
     * @param attr     Attributes of the view.
     * @param defStyle Default style of VideoUI.
     */
    public JalvilixVideoUI(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        initView(context);
    }

    /**
     * Sets the listener.
     *
     * @param listener Listener for UI events.
     */
    protected void setListener(UICallback listener) {
        this.listener = listener;
    }

    /**
     * Prefixes the message with a HH:mm:ss clock time and appends it. It then trims the oldest
     * entries down to maxDebugMessages and redraws the whole list with a blank line between
     * entries. With the default 10 and ten messages stored, an eleventh removes index 0.
     */
    public void addDebugMessage(String msg) {
        Date date = new Date();
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss",
                Locale.US);
        String timestamp = format.format(date);
        msg = timestamp + "> " + msg;
        StringBuilder builder = new StringBuilder();
        synchronized (debugMessages) {
            debugMessages.add(msg);
            while (debugMessages.size() > maxDebugMessages) {
                debugMessages.remove(0);
            }
            for (String s : debugMessages) {
                builder.append(s + "\n\n");
            }
        }
        debugText.setText(builder.toString());
        debugText.setTextColor(Color.parseColor("#AAAAAA"));
        // Unless the user has taken over scrolling, scrolls so that the last line sits at the
        // bottom of the view.
        if (!autoScroll) {
            if (debugText.getLayout() != null) {
                // getLineTop(lineCount) is the pixel bottom of the last line. For example, 900px
                // of text in a 300px view gives an offset of 600, while text shorter than the view
                // scrolls back to the top. Before the first layout, getLayout is null and no
                // scrolling happens.
                int lineEnd = debugText.getLayout().getLineTop(
                        debugText.getLineCount());
                int offSet = lineEnd - debugText.getHeight();
                if (offSet > 0) {
                    debugText.scrollTo(0, offSet);
                } else {
                    debugText.scrollTo(0, 0);
                }
            }
        }
    }

    /**
     * Invalidates and requests layout so the children, including the surface, are drawn and
     * measured again.
     */
    public void onResume() {
        invalidate();
        requestLayout();
    }

    public void setAdFullScreenButtonEnabled(boolean enabled) {
        adFullScreenEnabled = enabled;
    }

    /**
     * Applied only after setAdFullScreenButtonEnabled(true); otherwise the button keeps its
     * current visibility.
     */
    public void setAdFullScreenButtonVisibility(int visible) {
        AnvtLog.d(TAG, "JalvilixVideoUI::setAdFullScreenButtonVisibility: " + visible);
        if (adFullScreenEnabled)
            adFullScreenButton.setVisibility(visible);
    }

    /**
     * Set the channel logo
     *
     * @param bmap     Bitmap for channel logo
     * @param position Position enum for channel logo
     * @param scale    Scale factor for channel logo
     */
    public void setChannelLogo(Bitmap bmap, JalvilixPlayerUI.LogoPosition position, float scale) {
        AnvtLog.d(TAG, "JalvilixVideoUI::setChannelLogo: ");
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) channelLogo.getLayoutParams();
        // Passing 0 removes each alignment rule, so a previous corner does not combine with the
        // new one.
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
        channelLogo.setImageBitmap(bmap);
        // A position matching none of the four corners, including null, leaves no alignment rule,
        // so the logo sits at the layout's default top-left.
        if (position == JalvilixPlayerUI.LogoPosition.TOP_LEFT) {
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        } else if (position == JalvilixPlayerUI.LogoPosition.TOP_RIGHT) {
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        } else if (position == JalvilixPlayerUI.LogoPosition.BOTTOM_LEFT) {
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        } else if (position == JalvilixPlayerUI.LogoPosition.BOTTOM_RIGHT) {
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }
        // Scaling is a drawing transform around the view's pivot, which is the center by default,
        // and does not change the space the logo takes in layout.
        channelLogo.setScaleX(scale);
        channelLogo.setScaleY(scale);
        channelLogo.setLayoutParams(params);
        // Setting a logo always shows it.
        setChannelLogoVisibility(View.VISIBLE);
    }

    public void setChannelLogoVisibility(int visible) {
        AnvtLog.d(TAG, "JalvilixVideoUI::setChannelLogoVisibility: " + visible);
        channelLogo.setVisibility(visible);
    }

    public void setProgressBarIcon(Drawable progress) {
        // The log records only whether the drawable is null; the drawable then replaces the
        // spinner's indeterminate animation.
        AnvtLog.d(TAG, "JalvilixControlBarUI::setCustomProgress: " + (progress == null));
        spinningWheel.setIndeterminate(true);
        spinningWheel.setIndeterminateDrawable(progress);
    }

    public void setMaxNumDebugMessages(int maxNum) {
        AnvtLog.d(TAG, "JalvilixVideoUI::setMaxNumDebugMessages: " + maxNum);
        // Takes effect on the next addDebugMessage, which also trims any existing messages beyond
        // the new limit.
        maxDebugMessages = maxNum;
    }

    public void setOverlayButtonIcon(JalvilixPlayerUI.OverlayButtonTypes overlayType, Drawable drawable) {
        AnvtLog.d(TAG, "JalvilixVideoUI::setOverlayButtonIcon: ");
        // Stored at the type's ordinal; passing null makes showOverlayButton ignore that type.
        this.overlayIcons[overlayType.ordinal()] = drawable;
    }

    /**
     * Shows a non-cancelable dialog with one button. The button closes it and sends
     * SHOW_MESSAGE_BUTTON_CLICK with the caller's bundle, which gets "id" set to "message".
     * Nothing is shown if the context has been freed or the bundle is null.
     */
    public void showMessageDialog(final String message, final String buttonName, final Bundle buttonBundle) {
        Context context = contextRef.get();
        if (context == null) {
            AnvtLog.e(TAG, "showMessageDialog() fails as context is freed");
            return;
        }
        AnvtLog.d(TAG, "JalvilixVideoUI::showMessageDialog: " + message);
        if(buttonBundle == null) {
            AnvtLog.e(TAG, "Bundle is null for MessageDialog dialog");
            return;
        }
        buttonBundle.putString("id", "message");

        // The builder is created once and reused, so each call overwrites the message and button
        // set by the previous one.
        if (messageDialogBuilder == null) {
            messageDialogBuilder = new AlertDialog.Builder(context);
            messageDialogBuilder.setCancelable(false);
        }
        messageDialogBuilder.setMessage(message);
        messageDialogBuilder.setPositiveButton(buttonName, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                if(listener != null) {
                    listener.onUIEvent(UICallback.UIEvent.SHOW_MESSAGE_BUTTON_CLICK, buttonBundle);
                }
            }
        });
        // Only creating and showing the dialog is posted to the main looper; the builder is
        // configured on the calling thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                dialog = messageDialogBuilder.create();
                dialog.show();
            }
        });
    }

    /**
     * Builds and shows a Yes/No dialog entirely on the main looper. Yes sends
     * SHOW_YES_NO_YES_CLICK with yesBundle, and No sends SHOW_YES_NO_NO_CLICK with a copy of it;
     * both carry "id" set to "yesNo". A freed context or a null bundle ends the call without a
     * dialog.
     */
    public void showYesNoDialog(final String message, final Bundle yesBundle) {
        AnvtLog.d(TAG, "JalvilixVideoUI::showYesNoDialog: " + message);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Context context = contextRef.get();
                if (context == null) {
                    AnvtLog.e(TAG, "showYesNoDialog() fails as context is freed");
                    return;
                }

                // setup the alert builder
                if(yesBundle == null) {
                    AnvtLog.e(TAG, "Yes button Bundle is null at showYesNoDialog()");
                    return;
                }
                yesBundle.putString("id", "yesNo");
                // A separate copy, so keys a receiver changes in one bundle do not show up in the
                // other.
                final Bundle noBundle = new Bundle(yesBundle);
                noBundle.putString("id", "yesNo");
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(message);
                // Not cancelable, so back presses and outside touches leave it open; only a button
                // closes it.
                builder.setCancelable(false);

                // add the buttons
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        if(listener != null) {
                            listener.onUIEvent(UICallback.UIEvent.SHOW_YES_NO_YES_CLICK, yesBundle);
                        }
                    }
                });
                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        if(listener != null) {
                            listener.onUIEvent(UICallback.UIEvent.SHOW_YES_NO_NO_CLICK, noBundle);
                        }
                    }
                });

                // create and show the alert dialog
                dialog = builder.create();
                dialog.show();
            }
        });
    }

    /**
     * Set video size for the player.
     *
     * @param videoWidth  Width of the video/surface.
     * @param videoHeight Height of the video/surface.
     */
    public void setVideoViewSize(int videoWidth, int videoHeight) {
        AnvtLog.d(TAG, "JalvilixVideoUI::setVideoViewSize: " + videoWidth + " x " + videoHeight);
        // The surface view stores the size and requests layout. A zero or negative dimension makes
        // it fall back to the default measure; otherwise it fits the video ratio inside the
        // available space.
        surfaceView.setVideoSize(videoWidth, videoHeight);
    }

    /**
     * Public method to show the debug screen. If the debug screen is already open, then this
     * method will close it.
     */
    public void toggleDebugMenu() {
        AnvtLog.d(TAG, "JalvilixVideoUI::toggleDebugMenu: " + debugArea.getVisibility());
        // Any state other than VISIBLE, including GONE after a hide, counts as closed and opens
        // the panel.
        if (debugArea.getVisibility() == View.VISIBLE) {
            hideDebugArea();
        } else {
            showDebugArea();
        }
    }

    protected JalvilixSurfaceView getSurfaceView() {
        return this.surfaceView;
    }

    public void showSpinningWheel() {
        showSpinner();
    }

    public void hideSpinningWheel() {
        hideSpinner();
    }

    public void showBlackScreen() {
        clearSurfaceBackground();
    }

    public void hideBlackScreen() {
        surfaceView.setBackgroundColor(Color.TRANSPARENT);
    }

    public void setOverlayButtonVisibility(JalvilixPlayerUI.OverlayButtonTypes bType, int visibility) {
        showOverlayButton(bType, visibility);
    }

    public void setFullScreen(boolean isFullScreen) {
        setFullScreenIcon(isFullScreen);
    }

    /**
     * Back to the state before an item: no spinner, overlay button or error text.
     */
    public void reset() {
        // Leaves the channel logo, the debug panel and the surface background as they are.
        hideSpinner();
        hideErrorText();
        overlayButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Clears the debug messages and hides the panel half a second later, on the main thread.
     */
    protected void postDelayedAction() {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                clearDebugMessages();
            }
        }, 500L);
    }

    protected void hideSpinner() {
        spinningWheel.setVisibility(View.INVISIBLE);
    }

    protected boolean isOverlayButtonShowing(JalvilixPlayerUI.OverlayButtonTypes bType) {
        // True only while the button is visible and the type last shown matches. Before any
        // showOverlayButton call the stored type is null, so this returns false.
        if (overlayButton.getVisibility() != View.VISIBLE) {
            return false;
        }
        return (bType.equals(currentOverlayType));
    }

    protected void hideErrorText() {
        errorText.setVisibility(View.INVISIBLE);
    }

    protected void showOverlayButton(JalvilixPlayerUI.OverlayButtonTypes bType, int showOverlay) {
        // Without an icon for the type, the call changes nothing, not even the error text.
        if (overlayIcons[bType.ordinal()] == null) {
            return;
        }
        // The error text is shown only with a visible ERROR button; any other call hides it.
        if (bType == JalvilixPlayerUI.OverlayButtonTypes.ERROR && showOverlay == View.VISIBLE) {
            errorText.setVisibility(View.VISIBLE);
        } else {
            errorText.setVisibility(View.INVISIBLE);
        }
        // Recorded even when hiding, so isOverlayButtonShowing then depends on the visibility
        // check alone.
        currentOverlayType = bType;
        overlayButton.setImageDrawable(overlayIcons[bType.ordinal()]);
        overlayButton.setVisibility(showOverlay);
        // Moves the button to the end of its parent's child order so it draws above its siblings.
        overlayButton.bringToFront();
    }

    protected void clearSurfaceBackground() {
        // On a SurfaceView the background is drawn over the video, so black covers it until
        // hideBlackScreen sets it back to transparent.
        surfaceView.setBackgroundColor(Color.BLACK);
    }

    protected void showSpinner() {
        spinningWheel.setIndeterminate(true);
        // Keeps the screen on while the spinner is visible in the window.
        spinningWheel.setKeepScreenOn(true);
        spinningWheel.bringToFront();
        spinningWheel.setVisibility(View.VISIBLE);
    }

    protected void setFullScreenIcon(boolean isFullScreen) {
        // True shows the fullscreen icon; false shows the fullscreen_none icon.
        if (isFullScreen) {
            adFullScreenButton.setImageResource(fullScreenIcon);
        } else {
            adFullScreenButton.setImageResource(fullScreenOffIcon);
        }
    }

    /**
     * Class method that clears the debug messages that have been posted and hides the debug area.
     */
    final void clearDebugMessages() {
        // Swaps in a new empty list while holding the old list's lock.
        synchronized (debugMessages) {
            debugMessages = new ArrayList<String>();
        }
        debugText.setText("");
        hideDebugArea();
    }

    /**
     * Method will hide the debug area via an animation that moves the debug area out to the left.
     */
    private void hideDebugArea() {
        TranslateAnimation animation;
        // Slides the panel left by its width minus 10 pixels over half a second; for example, a
        // 400px panel ends at -390.
        float offset = (debugArea.getWidth() - 10) * -1;
        animation = new TranslateAnimation(0F, offset, 0F, 0F);
        animation.setDuration(500L);
        // Without fill-after, the view snaps back when the animation ends, and the end callback
        // then makes it GONE.
        animation.setFillAfter(false);
        debugArea.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                debugArea.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {

            }

        });
    }

    /**
     * Initializes the main video view. This view will dictate the layout of the VideoUI.
     *
     * @param context The context of the activity that has created the VideoUI.
     */
    private void initView(Context context) {
        contextRef = new WeakReference<>(context);
        adFullScreenEnabled = false;
        debugMessages = new ArrayList<>();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent, so the root's XML layout params are not applied; params are
        // set below, after the root is added.
        root = (RelativeLayout) inflater.inflate(R.layout.video_ui, null);
        spinningWheel = (ProgressBar) root.findViewById(R.id.spinningWheel);
        debugArea = (RelativeLayout) root.findViewById(R.id.debugArea);
        debugText = (TextView) root.findViewById(R.id.debugText);
        // Copies the whole debug text to the clipboard on a long press; returning false leaves the
        // long click unconsumed.
        debugText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ClipboardManager clip = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText("Debug Text", debugText.getText());
                clip.setPrimaryClip(clipData);
                return false;
            }
        });
        debugCloseButton = (ImageButton) root.findViewById(R.id.debugCloseButton);
        channelLogo = (ImageView) root.findViewById(R.id.channelLogo);
        surfaceView = (JalvilixSurfaceView) root.findViewById(R.id.surfaceView);
        adFullScreenButton = (ImageButton) root.findViewById(R.id.adFullScreenButton);
        overlayButton = (ImageButton) root.findViewById(R.id.overlayButton);
        // The overlay button and error text both start hidden; showOverlayButton reveals them.
        overlayButton.setVisibility(View.INVISIBLE);
        errorText = (TextView) root.findViewById(R.id.errorText);
        errorText.setVisibility(View.INVISIBLE);
        errorText.setTextColor(Color.rgb(255, 255, 255));
        errorText.setTextSize(18f);
        // One slot per overlay type. Play, pause and error get default icons, which
        // setOverlayButtonIcon can replace.
        overlayIcons = new Drawable[JalvilixPlayerUI.OverlayButtonTypes.values().length];
        overlayIcons[JalvilixPlayerUI.OverlayButtonTypes.PLAY.ordinal()] = getResources().getDrawable(R.drawable.play);
        overlayIcons[JalvilixPlayerUI.OverlayButtonTypes.PAUSE.ordinal()] = getResources().getDrawable(R.drawable.pause);
        overlayIcons[JalvilixPlayerUI.OverlayButtonTypes.ERROR.ordinal()] = getResources().getDrawable(R.drawable.error);
        fullScreenIcon = R.drawable.fullscreen;
        fullScreenOffIcon = R.drawable.fullscreen_none;

        //Setting all the listeners
        root.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // Every touch event on the surface (down, move and up) is reported as
        // SURFACE_VIEW_TOUCH_EVENT, so one tap can produce several callbacks.
        surfaceView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (listener != null) {
                    listener.onUIEvent(UICallback.UIEvent.SURFACE_VIEW_TOUCH_EVENT, null);
                }
                return true;
            }
        });
        adFullScreenButton.setOnClickListener(new FullScreenClickListener(this));
        overlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onUIEvent(UICallback.UIEvent.OVERLAY_BUTTON_TOUCH_EVENT, null);
                }
            }
        });
        debugCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearDebugMessages();
            }
        });
        // Marks that the user is scrolling the debug text; returning false lets the scrolling
        // movement method still handle the touch.
        debugText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                autoScroll = true;
                return false;
            }
        });
        debugText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ClipboardManager clip = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData cData = ClipData.newPlainText("Debug Text", debugText.getText());
                clip.setPrimaryClip(cData);
                return false;
            }
        });
        // Lets the debug text scroll by touch as well as through scrollTo.
        debugText.setMovementMethod(new ScrollingMovementMethod());
        addView(root);
        // Makes the inflated root fill this view.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(ALIGN_PARENT_LEFT);
        params.addRule(ALIGN_PARENT_TOP);
        params.addRule(CENTER_IN_PARENT);
        root.setLayoutParams(params);
    }

    /**
     * Shows the debugArea window via an animation that moves the debug area in from the left.
     */
    private void showDebugArea() {
        TranslateAnimation animation;
        // The panel is made visible first and then slides in from its width minus 10 pixels to the
        // left. If the panel has never been laid out, its width is 0, so the start offset is 10
        // pixels to the right.
        float offset = (debugArea.getWidth() - 10) * -1;
        animation = new TranslateAnimation(offset, 0F, 0F, 0F);
        animation.setDuration(500L);
        animation.setFillAfter(false);
        debugArea.setVisibility(View.VISIBLE);
        debugArea.startAnimation(animation);
    }

    public IMiniController getMiniController() {
        // Created once, on first request: full width at the bottom of the root, hidden, with a
        // shadow background. A controller given to setMiniController is returned instead and is
        // not added to any layout here.
        if (miniController == null) {
            MiniController controller = new MiniController(contextRef.get(), null);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(ALIGN_PARENT_LEFT);
            params.addRule(ALIGN_PARENT_BOTTOM);
            controller.setLayoutParams(params);
            controller.setBackground(contextRef.get().getDrawable(R.drawable.shadow_minicontroller));
            controller.setVisibility(INVISIBLE);
            root.addView(controller);
            miniController = controller;
        }
        return miniController;
    }

    public void setMiniController(IMiniController iMiniController) {
        miniController = iMiniController;
    }

    // Enum for directions.
    public enum SwipeDirection {
        SWIPE_DOWN, SWIPE_LEFT, SWIPE_RIGHT, SWIPE_UP
    }
}
