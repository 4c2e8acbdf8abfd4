/*
 * Copies the pager and the button row from the inflated layout into WeatherFragment's fields, and
 * throws if either view is missing or has the wrong type. unbind nulls both fields and can run
 * only once, because it clears target first.
 */
package com.syvovo.cbsyourday.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.syvovo.cbsyourday.R;

public class WeatherFragment_ViewBinding implements Unbinder {
  private WeatherFragment target;

  @UiThread
  public WeatherFragment_ViewBinding(WeatherFragment target, View source) {
    this.target = target;

    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.viewpager_weather, "field 'mViewPager'", ViewPager.class);
    target.mButtonsContainer = Utils.findRequiredViewAsType(source, R.id.button_container, "field 'mButtonsContainer'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    WeatherFragment target = this.target;
    // A second unbind call finds target already null and throws instead of touching the fragment.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mViewPager = null;
    target.mButtonsContainer = null;
  }
}
