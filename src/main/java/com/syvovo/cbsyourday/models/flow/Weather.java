/*
 * Turns one weather JSON object into a current-conditions record, up to seven daily forecasts and
 * a list of hourly forecasts, and then fills derived fields of the current record from the other
 * two. Today's and tomorrow's highs and lows come from the first two daily entries. Tonight's peak
 * temperature, icon and condition come from the hourly entries. For a flow list, generatePreview
 * inflates the layout and stores a ViewHolder as the view's tag, and setPreviewValues reads that
 * tag back, so a view must pass through generatePreview before setPreviewValues. The static icon
 * map translates icon codes into day or night drawables, and the three forecast classes reach it
 * through mapIconStringToResource.
 */
package com.syvovo.cbsyourday.models.flow;

import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvovo.cbsyourday.R;
import com.syvovo.cbsyourday.models.flow.weather.CurrentForecast;
import com.syvovo.cbsyourday.models.flow.weather.HourlyForecast;
import com.syvovo.cbsyourday.models.flow.weather.WeekForecast;
import com.syvovo.cbsyourday.network.Flow;
import com.syvovo.cbsyourday.utils.JSONHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Weather extends FlowItem {
    /**
     * Caches the five child views once in generatePreview, so that setPreviewValues can fill them
     * without searching the layout again; it travels as the view's tag.
     */
    private static class ViewHolder {
        private TextView temperatureView;
        private ImageView imageView;
        private TextView descriptionView;
        private TextView hiView;
        private TextView lowView;
    }

    /**
     * Plain codes map to day drawables and "nt_"-prefixed codes map to night drawables. Several
     * codes share one drawable, such as "sunny" and "clear", or "partlysunny" and "partlycloudy".
     * Keys are lowercase and lookups are case-sensitive.
     */
    public static HashMap<String, Integer> weatherMap;

    static {
        weatherMap = new HashMap<>();

        // mapping day and night state
        weatherMap.put("chanceflurries", R.drawable.day_flurries);
        weatherMap.put("chancesnow", R.drawable.day_snow);
        weatherMap.put("chancerain", R.drawable.day_rain);
        weatherMap.put("chancesleet", R.drawable.day_sleet);
        weatherMap.put("chancetstorms", R.drawable.day_thunderstorms);
        weatherMap.put("sunny", R.drawable.day_sunny);
        weatherMap.put("partlysunny", R.drawable.day_scattered_clouds);
        weatherMap.put("clear", R.drawable.day_sunny);
        weatherMap.put("cloudy", R.drawable.day_cloudy);
        weatherMap.put("flurries", R.drawable.day_flurries);
        weatherMap.put("fog", R.drawable.day_fog);
        weatherMap.put("hazy", R.drawable.day_haze);
        weatherMap.put("mostlycloudy", R.drawable.day_mostly_cloudy);
        weatherMap.put("mostlysunny", R.drawable.day_mostly_sunny);
        weatherMap.put("partlycloudy", R.drawable.day_scattered_clouds);
        weatherMap.put("rain", R.drawable.day_rain);
        weatherMap.put("sleet", R.drawable.day_sleet);
        weatherMap.put("snow", R.drawable.day_snow);
        weatherMap.put("tstorms", R.drawable.day_thunderstorms);

        weatherMap.put("nt_chanceflurries", R.drawable.night_flurries);
        weatherMap.put("nt_chancesnow", R.drawable.night_snow);
        weatherMap.put("nt_chancerain", R.drawable.night_rain);
        weatherMap.put("nt_chancesleet", R.drawable.night_sleet);
        weatherMap.put("nt_chancetstorms", R.drawable.night_thunderstorms);
        weatherMap.put("nt_sunny", R.drawable.night_clear);
        weatherMap.put("nt_partlysunny", R.drawable.night_scattered_clouds);
        weatherMap.put("nt_clear", R.drawable.night_clear);
        weatherMap.put("nt_cloudy", R.drawable.night_cloudy);
        weatherMap.put("nt_flurries", R.drawable.night_flurries);
        weatherMap.put("nt_fog", R.drawable.night_fog);
        weatherMap.put("nt_hazy", R.drawable.night_haze);
        weatherMap.put("nt_mostlycloudy", R.drawable.night_mostly_cloudy);
        weatherMap.put("nt_mostlysunny", R.drawable.night_mostly_clear);
        weatherMap.put("nt_partlycloudy", R.drawable.night_scattered_clouds);
        weatherMap.put("nt_rain", R.drawable.night_rain);
        weatherMap.put("nt_sleet", R.drawable.night_sleet);
        weatherMap.put("nt_snow", R.drawable.night_snow);
        weatherMap.put("nt_tstorms", R.drawable.night_thunderstorms);
    }


    private CurrentForecast mCurrentForecast;
    private ArrayList<HourlyForecast> mHourlyForecasts = new ArrayList<>();
    private ArrayList<WeekForecast> mWeekForecasts = new ArrayList<>();

    /**
     * The three builders run first because the derivations below read all three results. If
     * "currentObservation" is absent, mCurrentForecast stays null and both derivation blocks are
     * skipped.
     */
    public Weather(JSONObject jsonObject) {
        buildCurrentForecast(jsonObject);
        buildWeekForecast(jsonObject);
        buildHourlyForecast(jsonObject);

        if (mWeekForecasts != null && mCurrentForecast != null) {
            int count = mWeekForecasts.size();

            // Index 0 is treated as today and index 1 as tomorrow. A day is copied only when it
            // has both a high and a low; otherwise the matching fields on the current record stay
            // null.
            if (count > 0) {
                WeekForecast today = mWeekForecasts.get(0);
                if (today.isValid()) {
                    mCurrentForecast.setTemperatureMinToday(today.getMinTemperature());
                    mCurrentForecast.setTemperatureMaxToday(today.getMaxTemperature());
                }
            }

            if (count > 1) {
                WeekForecast tomorrow = mWeekForecasts.get(1);
                if (tomorrow.isValid()) {
                    mCurrentForecast.setTemperatureMinTomorrow(tomorrow.getMinTemperature());
                    mCurrentForecast.setTemperatureMaxTomorrow(tomorrow.getMaxTemperature());
                    mCurrentForecast.setConditionTomorrow(tomorrow.getCondition());
                    mCurrentForecast.setIconTomorrowResource(tomorrow.getIconResource());
                }
            }
        }

        if (mHourlyForecasts != null && mCurrentForecast != null) {
            // Computed from every valid hour in the night window, even when no hour matches the 11
            // PM search below.
            mCurrentForecast.setTemperatureMaxTonight(calculateTonightMaxTemperature());


            // Takes the first valid entry in list order whose 12-hour value is 11 with "pm" in any
            // case. For example, a raw hour of 23 gives getHour 11 and matches. If nothing
            // matches, the tonight icon keeps its int default of 0 and the condition stays null.
            for (HourlyForecast hourlyForecast : mHourlyForecasts) {
                if (hourlyForecast.isValid()) {
                    String amPm = hourlyForecast.getAmpm();

                    if (hourlyForecast.getHour() >= 11 && hourlyForecast.getHour() < 12 && amPm.equalsIgnoreCase("pm")) {
                        mCurrentForecast.setIconTonightResource(hourlyForecast.getIconResource());
                        mCurrentForecast.setConditionTonight(hourlyForecast.getCondition());
                        break;
                    }
                }
            }
        }
    }

    @Override
    public View generatePreview(LayoutInflater inflater, ViewGroup parent) {
        // attachToRoot is false, so the parent only supplies layout params; the caller adds the
        // returned view.
        View view = inflater.inflate(R.layout.flow_weather, parent, false);

        ViewHolder holder = new ViewHolder();
        holder.temperatureView = (TextView) view.findViewById(R.id.textview_flow_weather_temp);
        holder.imageView = (ImageView) view.findViewById(R.id.imageview_flow_weather);
        holder.descriptionView = (TextView) view.findViewById(R.id.textview_flow_weather_description);
        holder.hiView = (TextView) view.findViewById(R.id.textview_flow_weather_hi);
        holder.lowView = (TextView) view.findViewById(R.id.textview_flow_weather_low);

        // setPreviewValues depends on this tag to recover the holder.
        view.setTag(holder);

        return view;
    }

    @Override
    public void setPreviewValues(View view) {
        // The view's tag must be the ViewHolder set by generatePreview. With no current forecast,
        // the views keep whatever they showed before.
        ViewHolder holder = (ViewHolder) view.getTag();

        if (mCurrentForecast == null) {
            return;
        }

        holder.descriptionView.setText(mCurrentForecast.getConditionNow());


        // -1 is what mapIconStringToResource returns for a null or unknown code; in that case the
        // image is left unchanged.
        if (mCurrentForecast.getIconNowResource() != -1) {
            holder.imageView.setImageResource(mCurrentForecast.getIconNowResource());
        }

        if (mCurrentForecast.getTemperatureNow() != null) {
            String temperature = String.valueOf(mCurrentForecast.getTemperatureNow());
            // A temperature of 72 is shown as "72°F".
            holder.temperatureView.setText(String.format(Locale.US, "%s°F", temperature));
        }

        if (mCurrentForecast.getTemperatureMaxToday() != null) {
            // Html.fromHtml bolds only the label, so a high of 80 is shown as "HI: 80°F" with
            // "HI:" in bold.
            Spanned spanned = Html.fromHtml("<b>HI:</b> " + mCurrentForecast.getTemperatureMaxToday() + "°F");
            holder.hiView.setText(spanned);
        }

        if (mCurrentForecast.getTemperatureMinToday() != null) {
            Spanned spanned = Html.fromHtml("<b>LOW:</b> " + mCurrentForecast.getTemperatureMinToday() + "°F");
            holder.lowView.setText(spanned);
        }
    }

    @Override
    public Flow.FlowType getFlowType() {
        return Flow.FlowType.WEATHER;
    }

    /**
     * The getters hand back the same objects this instance holds, not copies.
     */
    public CurrentForecast getCurrentForecast() {
        return mCurrentForecast;
    }

    public ArrayList<HourlyForecast> getHourlyForecasts() {
        return mHourlyForecasts;
    }

    public ArrayList<WeekForecast> getWeekForecasts() {
        return mWeekForecasts;
    }

    /**
     * Returns the drawable id for a known code, or -1 for null or unknown codes. For example,
     * "nt_fog" gives night_fog, but "Fog" gives -1 because keys are lowercase.
     */
    public static int mapIconStringToResource(String icon) {
        if (icon != null && weatherMap.containsKey(icon)) {
            return weatherMap.get(icon);
        }

        return -1;
    }


//------------------------------------------------------------------------------------------------------------------------
    /**
     * Private
     */
    private void buildCurrentForecast(JSONObject jsonObject) {
        JSONObject current = JSONHelper.getJSONObject(jsonObject, "currentObservation");

        if (current != null) {
            mCurrentForecast = new CurrentForecast(current);
            if (current != null) {
                // "sun_phase" is read from the top-level object, next to "currentObservation"
                // rather than inside it.
                JSONObject sunPhase = JSONHelper.getJSONObject(jsonObject, "sun_phase");
                mCurrentForecast.populateSunPhase(sunPhase);
            }
        }
    }

    private void buildWeekForecast(JSONObject jsonObject) {
        JSONArray array = JSONHelper.getJSONArray(jsonObject, "weeklyForecast");
        if (array != null) {
            // Keeps at most seven entries, so ten entries yield the first seven. An entry that
            // fails to parse is logged and skipped, and the next entry takes its place in the
            // list.
            int length = Math.min(array.length(), 7);
            for (int i = 0; i < length; i++) {
                try {
                    JSONObject obj = array.getJSONObject(i);
                    WeekForecast hourlyForecast = new WeekForecast(obj);

                    if (hourlyForecast != null) {
                        mWeekForecasts.add(hourlyForecast);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void buildHourlyForecast(JSONObject jsonObject) {
        JSONArray array = JSONHelper.getJSONArray(jsonObject, "hourlyForecast");
        if (array != null) {
            // Hourly entries have no cap. Failing entries are logged and skipped, as in the weekly
            // list.
            for (int i = 0; i < array.length(); i++) {
                try {
                    JSONObject obj = array.getJSONObject(i);
                    HourlyForecast hourlyForecast = new HourlyForecast(obj);

                    if (hourlyForecast != null) {
                        mHourlyForecasts.add(hourlyForecast);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Takes the highest temperature over 8 PM–11 PM and 12 AM–3 AM, with hours in 12-hour form.
     * Because it starts from 0, a night that is entirely below zero returns 0. For example,
     * temperatures of -5 and -2 give 0.
     */
    private int calculateTonightMaxTemperature() {
        int maxTemperature = 0;
        if (mHourlyForecasts != null && mHourlyForecasts.size() > 0) {
            for (HourlyForecast hourlyForecast : mHourlyForecasts) {
                if (hourlyForecast.isValid()) {
                    boolean eligible = false;

                    String ampm = hourlyForecast.getAmpm();

                    // getHour returns 12-hour values, with midnight (raw 0) reported as 12. Raw 0
                    // to 3 with "am" therefore counts as early morning, and raw 20 to 23 (8 to 11)
                    // with "pm" counts as tonight. Raw hour 4 is excluded.
                    boolean isEarlyMorning = (hourlyForecast.getHour() <= 3 || hourlyForecast.getHour() == 12) && ampm.equalsIgnoreCase("am");
                    boolean isTonight = hourlyForecast.getHour() >= 8 && hourlyForecast.getHour() <= 11 && ampm.equalsIgnoreCase("pm");

                    if (isEarlyMorning || isTonight) {
                        eligible = true;
                    }

                    if (eligible) {
                        // The comparison is strict, so a tie keeps the earlier value. Only valid
                        // hours reach this point, which is what makes unboxing getTemperature safe
                        // here.
                        if (hourlyForecast.getTemperature() > maxTemperature) {
                            maxTemperature = hourlyForecast.getTemperature();
                        }
                    }
                }
            }
        }

        return maxTemperature;
    }
}
