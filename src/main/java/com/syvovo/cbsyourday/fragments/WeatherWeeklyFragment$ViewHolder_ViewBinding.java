/*
 * Binds and releases the views of WeatherWeeklyFragment.ViewHolder. ButterKnife.bind in that
 * holder's constructor finds this class by name and runs its constructor, which fills each field
 * from the given root view. unbind sets every field back to null. Every lookup is optional, so a
 * field stays null when the inflated layout lacks that view, which lets one holder serve both the
 * section and the item layouts.
 */
package com.syvovo.cbsyourday.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.syvovo.cbsyourday.R;

public class WeatherWeeklyFragment$ViewHolder_ViewBinding implements Unbinder {
  private WeatherWeeklyFragment.ViewHolder target;

  @UiThread
  public WeatherWeeklyFragment$ViewHolder_ViewBinding(WeatherWeeklyFragment.ViewHolder target,
      View source) {
    this.target = target;

    // Optional lookups return null instead of failing when the id is absent, but the found view
    // must still match the requested type.
    target.section = Utils.findOptionalViewAsType(source, R.id.textview_weekly_forecast_section, "field 'section'", TextView.class);
    target.imageView = Utils.findOptionalViewAsType(source, R.id.imageview_weekly_forecast, "field 'imageView'", ImageView.class);
    target.day = Utils.findOptionalViewAsType(source, R.id.textview_weekly_forecast_day, "field 'day'", TextView.class);
    target.condition = Utils.findOptionalViewAsType(source, R.id.textview_weekly_forecast_condition, "field 'condition'", TextView.class);
    target.temperature = Utils.findOptionalViewAsType(source, R.id.textview_weekly_forecast_temperature, "field 'temperature'", TextView.class);
    // A plain lookup is enough here because any view fits the View field; it is null when the id
    // is absent.
    target.seperator = source.findViewById(R.id.view_weekly_forecast_seperator);
  }

  @Override
  @CallSuper
  public void unbind() {
    WeatherWeeklyFragment.ViewHolder target = this.target;
    // Because target is cleared on the first call, a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.section = null;
    target.imageView = null;
    target.day = null;
    target.condition = null;
    target.temperature = null;
    target.seperator = null;
  }
}
