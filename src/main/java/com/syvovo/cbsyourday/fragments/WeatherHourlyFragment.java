/*
 * Shows hourly forecasts as a sectioned list with one section per day. newInstance stores the
 * forecast list in the fragment arguments, and onCreateView reads it back. getListViewItems splits
 * it into day groups keyed by a date title, and HourlyListAdapter draws headers and hour rows from
 * that map. SectionAdapter calls getSectionView for headers and getItemView for forecasts, passing
 * list positions it tracks itself. The list view comes from getContentView, so BaseFragment's
 * onCreateView must run before it is read.
 */
package com.syvovo.cbsyourday.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syvovo.cbsyourday.R;
import com.syvovo.cbsyourday.models.flow.weather.HourlyForecast;
import com.syvovo.cbsyourday.utils.AnalyticsUtils;
import com.syvovo.cbsyourday.widgets.SectionAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;

public class WeatherHourlyFragment extends BaseFragment {
    /**
     * Argument key shared by newInstance and getHourlyForecasts; both must use the same key for
     * the list to round-trip through the Bundle.
     */
    private static final String BUNDLE_WEATHER_HOURLY = "bundle.weather_hourly";

    private ListView mListView;

    /**
     * The forecasts travel through the fragment arguments rather than a field, so they are still
     * there when the framework recreates the fragment.
     */
    public static WeatherHourlyFragment newInstance(ArrayList<HourlyForecast> hourlyForecasts) {
        WeatherHourlyFragment fragment = new WeatherHourlyFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(BUNDLE_WEATHER_HOURLY, hourlyForecasts);
        fragment.setArguments(args);
        return fragment;
    }

    private ArrayList<HourlyForecast> getHourlyForecasts() {
        return getArguments().getParcelableArrayList(BUNDLE_WEATHER_HOURLY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass inflates getLayoutResource; getContentView on the next line depends on
        // that having happened.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        mListView = (ListView) getContentView();

        // Sections are rebuilt from the stored arguments every time the view is created.
        HourlyListAdapter adapter = new HourlyListAdapter(getActivity(), getListViewItems());
        mListView.setAdapter(adapter);

        return view;
    }

    /**
     * Walks the forecasts in order and closes a group each time a forecast reports it is the last
     * hour of its day. The first group gets an empty title, and later groups take the date of the
     * forecast that closes them. Example: [11 PM (last hour), 12 AM, 1 AM] gives {"" -> [11 PM],
     * date of 12 AM -> [12 AM, 1 AM]}. LinkedHashMap iterates in insertion order, so sections
     * appear in forecast order.
     */
    private LinkedHashMap<String, ArrayList<? extends HourlyForecast>> getListViewItems() {
        LinkedHashMap<String, ArrayList<? extends HourlyForecast>> data = new LinkedHashMap<>();

        ArrayList<HourlyForecast> hourlyForecasts = getHourlyForecasts();
        ArrayList<HourlyForecast> dailyHourlyForecast = new ArrayList<>();
        // Counts the groups already closed; only a group closed while this is 0 is left untitled.
        int i = 0;
        for (HourlyForecast forecast : hourlyForecasts) {
            // Null entries are skipped, so they neither become rows nor close a group.
            if (forecast == null) {
                continue;
            }

            dailyHourlyForecast.add(forecast);

            if (forecast.isLastHourOfTheDay()) {
                String title = "";
                if (i > 0) {
                    title = forecast.dateString();
                }
                data.put(title, dailyHourlyForecast);
                // A new list is started so the group already put in the map is not changed by
                // later additions.
                dailyHourlyForecast = new ArrayList<>();
                i++;
            }
        }

        // Forecasts after the last day boundary form a final partial group titled by its first
        // entry's date, or untitled when no boundary was seen at all.
        if (dailyHourlyForecast.size() > 0) {
            String title = "";
            if (i > 0) {
                title = dailyHourlyForecast.get(0).dateString();
            }
            data.put(title, dailyHourlyForecast);
        }

        return data;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_weather_hourly;
    }

    @Override
    public String getActionBarTitle() {
        return null;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            AnalyticsUtils.getInstance().trackView("Weather Hourly", "Weather", "Weather");
        }
    }

    /**
     * Headers and rows share ViewHolder but inflate different layouts; header views fill only
     * section, and row views fill the remaining fields.
     */
    private class HourlyListAdapter extends SectionAdapter<HourlyForecast> {
        public HourlyListAdapter(Context context, LinkedHashMap<String, ArrayList<? extends HourlyForecast>> data) {
            super(context, data);
        }

        @Override
        public View getSectionView(int position, View convertView, ViewGroup parent, String title) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.hourly_forecast_section, parent, false);

                holder = new ViewHolder();
                holder.section = (TextView) convertView.findViewById(R.id.textview_hourly_forecast_section);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.section.setText(title);

            // hide on first date
            int visibility = position == 0 ? View.GONE : View.VISIBLE;
            // The first list position is the header of the first group, whose title is empty, so
            // it takes no space.
            holder.section.setVisibility(visibility);

            return convertView;
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent, HourlyForecast item) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.hourly_forecast_item, parent, false);

                holder = new ViewHolder();
                holder.hour = (TextView) convertView.findViewById(R.id.textview_hourly_forecast_hour);
                holder.imageView = (ImageView) convertView.findViewById(R.id.imageview_hourly_forecast);
                holder.condition = (TextView) convertView.findViewById(R.id.textview_hourly_forecast_condition);
                holder.temperature = (TextView) convertView.findViewById(R.id.textview_hourly_forecast_temperature);
                holder.seperator = convertView.findViewById(R.id.view_hourly_forecast_seperator);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // set the forecast hour
            if (item.getHour() != null) {
                // Builds text such as "9 AM" and shrinks the suffix. start skips the digits and
                // the space: 2 for one-digit hours and 3 for two-digit ones, so for "11 PM" the
                // span covers "PM" at 3..5 and draws it at 0.684 size.
                String hourString = String.format(Locale.US, "%d %s", item.getHour(), item.getAmpm());
                Spannable ampmSpannable = new SpannableString(hourString);
                int start = item.getHour() >= 10 ? 3 : 2;
                int end = hourString.length();
                ampmSpannable.setSpan(new RelativeSizeSpan(0.684f), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.hour.setText(ampmSpannable);
            } else {
                // Every field is reset in its else branch because a recycled row still holds the
                // previous forecast's content.
                holder.hour.setText("");
            }

            // set the forecast icon
            if (item.getIconResource() != -1) {
                holder.imageView.setImageResource(item.getIconResource());
            } else {
                // A null bitmap clears an icon left over from a recycled row.
                holder.imageView.setImageBitmap(null);
            }

            // set the forecast condition
            if (item.getCondition() != null) {
                holder.condition.setText(item.getCondition());
            } else {
                holder.condition.setText(null);
            }

            // set the forecast temperature
            if (item.getTemperature() != null) {
                // Uses the default locale, unlike the hour text; 72 becomes "72°".
                holder.temperature.setText(String.format("%d\u00b0", item.getTemperature()));
            } else {
                holder.temperature.setText("");
            }

            // set the forecast separator
            holder.seperator.setVisibility(isLastInSection(position) ? View.GONE : View.VISIBLE);

            return convertView;
        }
    }

    /**
     * Cached view lookups stored as the view's tag so recycled views skip findViewById.
     */
    static class ViewHolder {
        TextView section;
        ImageView imageView;
        TextView hour;
        TextView condition;
        TextView temperature;
        View seperator;
    }
}
