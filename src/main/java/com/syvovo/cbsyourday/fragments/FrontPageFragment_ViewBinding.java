/*
 * Binds the front page fragment's five view fields from its inflated layout and clears them again.
 * The constructor looks up each id in the given root view, requiring the view to exist and have
 * the stated type. `unbind` nulls the same fields and may be called once; a second call throws
 * because the target has already been cleared.
 */
package com.syvovo.cbsyourday.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.syvovo.cbsyourday.R;

public class FrontPageFragment_ViewBinding implements Unbinder {
  private FrontPageFragment target;

  @UiThread
  public FrontPageFragment_ViewBinding(FrontPageFragment target, View source) {
    this.target = target;

    // Each lookup fails immediately if the id is missing or of another type, naming the field in
    // the message.
    target.mContentView = Utils.findRequiredViewAsType(source, R.id.linearlayout_front_page_container, "field 'mContentView'", LinearLayout.class);
    target.mAdContainer = Utils.findRequiredViewAsType(source, R.id.linearlayout_ad_container, "field 'mAdContainer'", LinearLayout.class);
    target.mStationsContainer = Utils.findRequiredViewAsType(source, R.id.framelayout_station_parent, "field 'mStationsContainer'", FrameLayout.class);
    target.mScrollView = Utils.findRequiredViewAsType(source, R.id.scrollview_front_page, "field 'mScrollView'", ScrollView.class);
    target.mSwipeLayout = Utils.findRequiredViewAsType(source, R.id.swipe_container, "field 'mSwipeLayout'", SwipeRefreshLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    FrontPageFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the target first marks this binding as spent before the fields are nulled.
    this.target = null;

    target.mContentView = null;
    target.mAdContainer = null;
    target.mStationsContainer = null;
    target.mScrollView = null;
    target.mSwipeLayout = null;
  }
}
