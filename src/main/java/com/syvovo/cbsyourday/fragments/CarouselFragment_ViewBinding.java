/*
 * Connects CarouselFragment's mViewPager field to the view with id viewpager_carousel and clears
 * it again on unbind. The constructor does the lookup once, at bind time. unbind nulls the field
 * and drops the target, so a second unbind call throws.
 */
package com.syvovo.cbsyourday.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.syvovo.cbsyourday.R;
import com.syvovo.cbsyourday.widgets.CarouselViewPager;

public class CarouselFragment_ViewBinding implements Unbinder {
  private CarouselFragment target;

  @UiThread
  public CarouselFragment_ViewBinding(CarouselFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the view is missing or is not a CarouselViewPager; the
    // quoted field name goes into that error message.
    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.viewpager_carousel, "field 'mViewPager'", CarouselViewPager.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CarouselFragment target = this.target;
    // The target is cleared below, so this check makes a second unbind fail loudly.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mViewPager = null;
  }
}
