/*
 * Binds a SelectCityActivity.ViewHolder's city name TextView from a row view and clears it again.
 * The constructor looks the view up under R.id.textview_city and stores it in the holder. unbind
 * nulls both that field and the stored target, so a second unbind throws.
 */
package com.syvovo.cbsyourday.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.syvovo.cbsyourday.R;

public class SelectCityActivity$ViewHolder_ViewBinding implements Unbinder {
  private SelectCityActivity.ViewHolder target;

  @UiThread
  public SelectCityActivity$ViewHolder_ViewBinding(SelectCityActivity.ViewHolder target, View source) {
    this.target = target;

    // Throws if the row layout has no R.id.textview_city view or that view is not a TextView.
    target.cityName = Utils.findRequiredViewAsType(source, R.id.textview_city, "field 'cityName'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SelectCityActivity.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.cityName = null;
  }
}
