package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.jalvilix.androidsdk.util.AnvtLog;

import java.lang.ref.WeakReference;

/**
 * Surface view that sizes itself to the video's aspect ratio and forwards surface create/destroy
 * to one listener.
 */
public class JalvilixSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    private final String tag = JalvilixSurfaceView.class.getSimpleName();
    private int videoWidth;
    private int videoHeight;
    private WeakReference<Context> contextRef;
    /**
     * Guards videoWidth/videoHeight, which setVideoSize may write off the UI thread while
     * onMeasure reads them.
     */
    private final Object lock = new Object();  // lock for synchronizing access to videoWidth / videoHeight
    private SurfaceHolder holder = null;
    private SurfaceChangeListener surfaceChangeListener = null;

    public JalvilixSurfaceView(Context context) {
        super(context);
        init(context);
    }

    public JalvilixSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public JalvilixSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // Held weakly so the view does not keep its context alive; onMeasure falls back to default
        // measuring once it is gone.
        contextRef = new WeakReference<>(context);
        synchronized (lock) {
            videoWidth = 0;
            videoHeight = 0;
        }
        // The view receives its own surface callbacks, so holder tracks the surface's lifetime.
        this.getHolder().addCallback(this);
    }

    protected void setVideoSize(int width, int height) {
        synchronized (lock) {
            videoWidth = width;
            videoHeight = height;
        }
        // Both calls are needed: the new video size only takes effect in the next measure pass.
        invalidate();
        requestLayout();
    }

    /*
     * Runtime exceptions thrown by the superclass are logged and otherwise ignored.
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        try {
            super.onWindowVisibilityChanged(visibility);
        } catch (RuntimeException e) {
            e.printStackTrace();
            AnvtLog.e(tag, "Caught(onWindowVisibilityChanged) " + e.getMessage() + " and do nothing");
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without a context there are no display metrics, so the default measurement is used.
        Context context = contextRef != null ? contextRef.get() : null;
        if(context == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        Resources resources = context.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        int displayW = dm.widthPixels;
        int displayH = dm.heightPixels;
        // Limit the available size to the display size
        int parentWidth = Math.min(MeasureSpec.getSize(widthMeasureSpec), displayW);
        int parentHeight = Math.min(MeasureSpec.getSize(heightMeasureSpec), displayH);
        int finalWidth = parentWidth;
        int finalHeight = parentHeight;

        synchronized (lock) {
            // A zero or negative size means no video yet; this also keeps the ratios below from
            // dividing by zero.
            if (videoWidth <= 0 || videoHeight <= 0) {
                // Called before video prepared
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            // The video is fitted: when it is wider than the parent's ratio the width is kept and
            // the height follows the video ratio. E.g. a 1080x1920 parent with 1920x1080 video
            // gives 1080x607.
            if ((long) parentWidth * videoHeight < (long) parentHeight * videoWidth) {
                finalHeight = (int) (finalWidth * ((double) videoHeight / videoWidth));
            } else {
                // E.g. a 1920x1080 parent with 640x480 video gives 1440x1080.
                finalWidth = (int) (finalHeight * ((double) videoWidth / videoHeight));
            }
        }
        setMeasuredDimension(finalWidth, finalHeight);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        this.holder = holder;
        if (surfaceChangeListener != null)
            surfaceChangeListener.onSurfaceReady(this.holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The listener is told with a null holder, so it must treat null as "surface gone".
        this.holder = null;
        if (surfaceChangeListener != null)
            surfaceChangeListener.onSurfaceReady(this.holder);
    }

    /*
     * Registers the listener and notifies it of the current surface holder.
     */
    protected void setSurfaceChangeListener(SurfaceChangeListener listener) {
        // The listener is called at once with the current holder, which may be null before the
        // surface exists.
        this.surfaceChangeListener = listener;
        if (listener != null)
            listener.onSurfaceReady(holder);
    }

    /*
     * This interface needs to be implemented to get the updated holder object if the surface is
     * recreated.
     */
    protected interface SurfaceChangeListener {
        void onSurfaceReady(SurfaceHolder surfaceHolder);
    }
}
