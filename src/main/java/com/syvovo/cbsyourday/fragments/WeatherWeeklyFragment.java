/*
 * Lists the weekly forecasts as a single untitled section. newInstance stores the list in the
 * arguments, and onCreateView wraps it in a one-entry map under an empty title for
 * WeekListAdapter, which always hides the header. ViewHolder fields are bound through ButterKnife
 * from whichever layout was inflated. Views that exist in only the section layout or only the item
 * layout are therefore null in the other kind.
 */
package com.syvovo.cbsyourday.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.syvovo.cbsyourday.R;
import com.syvovo.cbsyourday.models.flow.weather.WeekForecast;
import com.syvovo.cbsyourday.utils.AnalyticsUtils;
import com.syvovo.cbsyourday.widgets.SectionAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;

public class WeatherWeeklyFragment extends BaseFragment {
    private static final String BUNDLE_WEATHER_WEEKLY = "bundle.weather_weekly";

    private ListView mListView;

    public static WeatherWeeklyFragment newInstance(ArrayList<WeekForecast> weeklyForecasts) {
        WeatherWeeklyFragment fragment = new WeatherWeeklyFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(BUNDLE_WEATHER_WEEKLY, weeklyForecasts);
        fragment.setArguments(args);
        return fragment;
    }

    private ArrayList<WeekForecast> getWeeklyForecasts() {
        return getArguments().getParcelableArrayList(BUNDLE_WEATHER_WEEKLY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        mListView = (ListView) getContentView();

        LinkedHashMap<String, ArrayList<? extends WeekForecast>> data = new LinkedHashMap<>();
        // One empty-titled key puts every forecast in one section, so isLastInSection is true only
        // for the final day.
        data.put("", getWeeklyForecasts());
        WeekListAdapter adapter = new WeekListAdapter(getActivity(), data);
        mListView.setAdapter(adapter);

        return view;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_weather_weekly;
    }

    @Override
    public String getActionBarTitle() {
        return null;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            AnalyticsUtils.getInstance().trackView("Weather 7Day", "Weather", "Weather");
        }
    }

    private class WeekListAdapter extends SectionAdapter<WeekForecast> {
        public WeekListAdapter(Context context, LinkedHashMap<String, ArrayList<? extends WeekForecast>> data) {
            super(context, data);
        }

        @Override
        public View getSectionView(int position, View convertView, ViewGroup parent, String title) {
            ViewHolder holder;

            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.weekly_forecast_section, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The header is always hidden; only section exists in this layout, and the holder's
            // other fields are null here.
            holder.section.setVisibility(View.GONE);
            return convertView;
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent, WeekForecast item) {
            ViewHolder holder;

            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.weekly_forecast_item, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // -1 marks a missing icon; a null bitmap clears an image left by a recycled row.
            if (item.getIconResource() != -1) {
                holder.imageView.setImageResource(item.getIconResource());
            } else {
                holder.imageView.setImageBitmap(null);
            }

            if (item.getDay() != null) {
                holder.day.setText(item.getDay());
            } else {
                holder.day.setText("");
            }

            if (item.getCondition() != null) {
                holder.condition.setText(item.getCondition());
            } else {
                holder.condition.setText("");
            }

            if (item.getMaxTemperature() != null && item.getMinTemperature() != null) {
                // For max 75 and min 60 the text is "75°/ 60°". start = indexOf('/') = 3, so "75°"
                // is bold and "/ 60°" is drawn at 0.77 size. The slash is still found with
                // negative values, as in "-2°/ -8°".
                String temperatureString = String.format(Locale.US, "%d\u00b0/ %d\u00b0", item.getMaxTemperature(), item.getMinTemperature());
                Spannable ampmSpannable = new SpannableString(temperatureString);
                int start = temperatureString.indexOf('/');
                int end = temperatureString.length();
                ampmSpannable.setSpan(new StyleSpan(Typeface.BOLD), 0, start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ampmSpannable.setSpan(new RelativeSizeSpan(0.77f), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.temperature.setText(ampmSpannable);
            } else {
                holder.temperature.setText("");
            }

            // The separator is hidden after the last day, so the list ends without a trailing
            // line.
            holder.seperator.setVisibility(isLastInSection(position) ? View.GONE : View.VISIBLE);

            return convertView;
        }
    }

    static class ViewHolder {
        @BindView(R.id.textview_weekly_forecast_section) @Nullable TextView section;
        @BindView(R.id.imageview_weekly_forecast) @Nullable ImageView imageView;
        @BindView(R.id.textview_weekly_forecast_day) @Nullable TextView day;
        @BindView(R.id.textview_weekly_forecast_condition) @Nullable TextView condition;
        @BindView(R.id.textview_weekly_forecast_temperature) @Nullable TextView temperature;
        @BindView(R.id.view_weekly_forecast_seperator) @Nullable View seperator;

        public ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }
}
