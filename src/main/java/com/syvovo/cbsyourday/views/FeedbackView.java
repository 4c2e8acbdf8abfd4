/*
 * A rating prompt bar that slides down by one action-bar height when an
 * AppRateUtils.ShowAppRateDialogEvent arrives on the default EventBus. It slides back when any of
 * its three buttons is clicked. Inflation binds the click handlers, builds the slide animator and
 * registers for events; detaching unregisters. Closing the bar resets the rating frequency, and so
 * does detaching while it is open; the positive and negative buttons hand off to AppRateUtils
 * dialogs instead.
 */
package com.syvovo.cbsyourday.views;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.syvovo.cbsyourday.R;
import com.syvovo.cbsyourday.utils.AppRateUtils;

import de.greenrobot.event.EventBus;

public class FeedbackView extends RelativeLayout {

    private ObjectAnimator mFeedbackShow;
    public static final int DURATION = 200;

    public FeedbackView(Context context) {
        super(context);
    }

    public FeedbackView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FeedbackView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ButterKnife.bind(this);


        // With one target value the animation runs from the current translationY, normally 0, to
        // the action-bar height; reverse() plays it back to the start.
        mFeedbackShow = ObjectAnimator.ofFloat(this, "translationY",
                getResources().getDimension(R.dimen.abc_action_bar_default_height_material));
        mFeedbackShow.setDuration(DURATION);

        // Registering after the animator is built means no event can reach start() while
        // mFeedbackShow is still null.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        EventBus.getDefault().unregister(this);

        // if the banner is open, reset the rating frequency (not when the screen is only re-created)
        if (getY() != 0 && !((Activity) getContext()).isChangingConfigurations()) {
            AppRateUtils.getInstance().resetFrequency();
        }
    }

    @OnClick(R.id.feedback_close)
    public void crossClicked() {
        mFeedbackShow.reverse();
        AppRateUtils.getInstance().resetFrequency();
    }

    @OnClick(R.id.feedback_positiveText)
    public void positiveClicked() {
        mFeedbackShow.reverse();
        AppRateUtils.getInstance().showPositiveDialog();
    }

    @OnClick(R.id.feedback_negativeText)
    public void negativeClicked() {
        mFeedbackShow.reverse();
        AppRateUtils.getInstance().showNegativeDialog();
    }

    /**
     * EventBus finds this handler by its onEvent name and event parameter type.
     */
    public void onEvent(AppRateUtils.ShowAppRateDialogEvent dialogEvent) {
        mFeedbackShow.start();
    }

}
