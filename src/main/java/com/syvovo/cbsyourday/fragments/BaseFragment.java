/*
 * Common base for the app's fragments. It puts the subclass's layout into a frame that also holds
 * a loading animation, sends the action-bar title to the host activity, and relays a local
 * content-update broadcast to the gotFeedUpdate hook. onAttach requires the host activity to
 * implement NavigationListener. The receiver is registered in onResume and unregistered in
 * onPause, so updates arrive only while the fragment is resumed. Subclasses supply
 * getLayoutResource and getActionBarTitle.
 */
package com.syvovo.cbsyourday.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.syvovo.cbsyourday.R;
import com.syvovo.cbsyourday.interfaces.NavigationListener;

public abstract class BaseFragment extends Fragment {

    protected NavigationListener mNavigationListener;

    private ImageView mWaitingView;
    private FrameLayout mFrameLayout;
    /**
     * Defaults to true; CarouselFragment.notifyFragmentVisibility checks it before passing
     * visibility to its current page.
     */
    private boolean mAllowViewTrack = true;

    public abstract String getActionBarTitle();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mNavigationListener = (NavigationListener) activity;
        } catch (ClassCastException e) {
            // Rethrown with a message naming the activity that lacks the interface.
            throw new ClassCastException(activity.toString() + " must implement navigation listener");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mFrameLayout = (FrameLayout) inflater.inflate(R.layout.fragment_base, container, false);
        mWaitingView = ButterKnife.findById(mFrameLayout, R.id.imageview_loading);

        // A value of zero or less adds no content, leaving only the base frame.
        if(getLayoutResource() > 0) {
            View content = inflater.inflate(getLayoutResource(), mFrameLayout, false);
            // Adding at index 0 draws the content beneath the waiting view in the FrameLayout and
            // makes it the child that getContentView returns.
            mFrameLayout.addView(content, 0);
        }

        return mFrameLayout;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hide and show transactions don't call onResume, so the title is pushed again here when
        // the fragment is shown.
        if (hidden == false)
            showTitle(getActionBarTitle());
    }

    @Override
    public void onResume() {
        super.onResume();
        showTitle(getActionBarTitle());
        // start listening for content updates

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mUpdateReceiver,
                new IntentFilter("localbroadcast.content_update_success"));
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getActivity()).
                unregisterReceiver(mUpdateReceiver);

        super.onPause();
    }

    public View getContentView() {
        // This is the subclass content only when getLayoutResource added a layout in onCreateView.
        return mFrameLayout.getChildAt(0);
    }

    protected abstract int getLayoutResource();

    /**
     * No-op by default; subclasses override it to react to the content-update broadcast.
     */
    protected void gotFeedUpdate() { }

    protected void showTitle(String title) {
        if (!isAdded()) return;
        // Nested fragments leave the title to their parent, which may ask the current child for
        // it, as CarouselFragment does.
        if (getParentFragment() != null) return;

        NavigationListener listener = (NavigationListener) getActivity();
        listener.onCustomTitle(title);
    }

    public void toggleWaitingView(boolean visible) {
        // The loading image's drawable must be an AnimationDrawable, or this cast throws.
        AnimationDrawable drawable = (AnimationDrawable) mWaitingView.getDrawable();

        if(visible) {
            drawable.start();
        } else {
            drawable.stop();
        }

        mWaitingView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    // Broadcast Receivers

    private BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            gotFeedUpdate();
        }
    };

    // Getters and Setters

    public void setAllowViewTrack(boolean allowViewTrack) {
        this.mAllowViewTrack = allowViewTrack;
    } // setAllowViewTrack

    public boolean isAllowViewTrack() {
        return mAllowViewTrack;
    } // isAllowViewTrack
}
