/*
 * Connects DeepCarouselFragment's pager field to the viewpager_carousel view when constructed, and
 * clears that field again on unbind.
 */
package com.syvovo.cbsyourday.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.syvovo.cbsyourday.R;
import com.syvovo.cbsyourday.widgets.DeepCarouselViewPager;

public class DeepCarouselFragment_ViewBinding implements Unbinder {
  private DeepCarouselFragment target;

  @UiThread
  public DeepCarouselFragment_ViewBinding(DeepCarouselFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType fails when the view is missing or has another type, and names the
    // field in the error.
    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.viewpager_carousel, "field 'mViewPager'", DeepCarouselViewPager.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DeepCarouselFragment target = this.target;
    // A second unbind throws, because the first one has cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mViewPager = null;
  }
}
