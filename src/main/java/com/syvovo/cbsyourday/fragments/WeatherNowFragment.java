/*
 * Displays the current, tonight and tomorrow weather from one CurrentForecast, with a small banner
 * ad. onCreateView takes the LinearLayout content view, fills its children in populateView, then
 * builds and loads the ad in setupAd. The ad view created there is resumed, paused and destroyed
 * along with the fragment, so those callbacks rely on onCreateView having already run. A view
 * whose value is missing keeps whatever the layout gave it.
 */
package com.syvovo.cbsyourday.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TypefaceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.syvovo.cbsyourday.SyvoVoApplication;
import com.syvovo.cbsyourday.R;
import com.syvovo.cbsyourday.models.flow.weather.CurrentForecast;
import com.syvovo.cbsyourday.utils.RemoteConfigHelper;
import com.syvovo.cbsyourday.utils.SystemUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;

import java.util.Locale;

public class WeatherNowFragment extends BaseFragment {
    private static final String BUNDLE_WEATHER_NOW = "bundle.weather_now";

    private LinearLayout mMainLayout;
    /**
     * Created in setupAd, not at construction; onResume, onPause and onDestroy all dereference it.
     */
    private PublisherAdView mAdView;

    public static WeatherNowFragment newInstance(CurrentForecast currentForecast) {
        WeatherNowFragment fragment = new WeatherNowFragment();
        Bundle args = new Bundle();
        args.putParcelable(BUNDLE_WEATHER_NOW, currentForecast);
        fragment.setArguments(args);
        return fragment;
    }

    private CurrentForecast getCurrentForecast() {
        return getArguments().getParcelable(BUNDLE_WEATHER_NOW);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        mMainLayout = (LinearLayout) getContentView();
        populateView();
        setupAd();

        return view;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_weather_now;
    }

    @Override
    public String getActionBarTitle() {
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The ad resumes after super.onResume and is paused before super.onPause, mirroring the
        // fragment's own lifecycle.
        mAdView.resume();
    }

    @Override
    public void onPause() {
        mAdView.pause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Releases the ad view when the fragment is destroyed; it is never recreated afterwards.
        mAdView.destroy();
        super.onDestroy();
    }

    /**
     * Each block checks its own value and writes only when it is present; an icon resource of -1
     * and null numbers or strings count as missing. Returns with nothing filled when no forecast
     * was passed.
     */
    private void populateView() {
        CurrentForecast currentForecast = getCurrentForecast();
        if (currentForecast == null) {
            return;
        }

        // now forecast
        if (currentForecast.getIconNowResource() != -1) {
            ImageView imageView = (ImageView) mMainLayout.findViewById(R.id.imageview_current_condition);
            imageView.setImageResource(currentForecast.getIconNowResource());
        }

        // tonight forecast
        if (currentForecast.getIconTonightResource() != -1) {
            ImageView imageView = (ImageView) mMainLayout.findViewById(R.id.imageview_tonight_condition);
            imageView.setImageResource(currentForecast.getIconTonightResource());
        }

        // tomorrow forecast
        if (currentForecast.getIconTomorrowResource() != -1) {
            ImageView imageView = (ImageView) mMainLayout.findViewById(R.id.imageview_tomorrow_condition);
            imageView.setImageResource(currentForecast.getIconTomorrowResource());
        }

        // humidity
        if (currentForecast.getHumidity() != null) {
            TextView textView = (TextView) mMainLayout.findViewById(R.id.textview_humidity);
            String humidityText = String.format(Locale.US, "Humidity: %s", currentForecast.getHumidity());
            textView.setText(humidityText);
        }

        // wind speed
        if (currentForecast.getWind() != null) {
            TextView textView = (TextView) mMainLayout.findViewById(R.id.textview_wind);
            // %d needs an integer value; 12 gives "Wind: 12 mph".
            String windText = String.format(Locale.US, "Wind: %d mph", currentForecast.getWind());
            textView.setText(windText);
        }

        // now forecast condition
        if (currentForecast.getConditionNow() != null) {
            TextView textView = (TextView) mMainLayout.findViewById(R.id.textview_current_condition);
            textView.setText(currentForecast.getConditionNow());
        }

        // now temperature
        if (currentForecast.getTemperatureNow() != null) {
            TextView textView = (TextView) mMainLayout.findViewById(R.id.textview_current_temperature);
            String temperatureText = String.format(Locale.US, "%d\u00b0", currentForecast.getTemperatureNow());

            // For 72 the text is "72°", and the light typeface covers only the last character, the
            // degree sign at 2..3.
            Spannable spannable = new SpannableString(temperatureText);
            spannable.setSpan(new TypefaceSpan("sans-serif-light"),
                    spannable.length() - 1, spannable.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(spannable);
        }

        // min/max
        if (currentForecast.getTemperatureMaxToday() != null && currentForecast.getTemperatureMinToday() != null) {
            TextView textView = (TextView) mMainLayout.findViewById(R.id.textview_current_min_max);
            // Max comes first: max 80 and min 62 give "80° / 62°".
            String minMaxText = String.format(Locale.US, "%d\u00b0 / %d\u00b0",
                    currentForecast.getTemperatureMaxToday(), currentForecast.getTemperatureMinToday());
            textView.setText(minMaxText);
        }

        // feels like
        if (currentForecast.getTemperatureFeelsLike() != null) {
            TextView textView = (TextView) mMainLayout.findViewById(R.id.textview_feels_like);
            String feelsLikeText = String.format(Locale.US, "FEELS LIKE %d\u00b0", currentForecast.getTemperatureFeelsLike());
            textView.setText(feelsLikeText);
        }

        // tonight's temps
        if (currentForecast.getTemperatureMaxTonight() != null && currentForecast.getTemperatureMinToday() != null) {
            TextView textView = (TextView) mMainLayout.findViewById(R.id.textview_tonight_min_max);
            String minMaxText = String.format(Locale.US, "%d\u00b0/%d\u00b0",
                    currentForecast.getTemperatureMaxTonight(), currentForecast.getTemperatureMinToday());
            textView.setText(minMaxText);
        }

        // tomorrow's temps
        if (currentForecast.getTemperatureMaxTomorrow() != null && currentForecast.getTemperatureMinTomorrow() != null) {
            TextView textView = (TextView) mMainLayout.findViewById(R.id.textview_tomorrow_min_max);
            // Same order without spaces around the slash, so max 78 and min 60 give "78°/60°".
            String minMaxText = String.format(Locale.US, "%d\u00b0/%d\u00b0",
                    currentForecast.getTemperatureMaxTomorrow(), currentForecast.getTemperatureMinTomorrow());
            textView.setText(minMaxText);
        }
    }

    /**
     * Creates an 88x31 PublisherAdView inside the ad container, targets it with a tag and the
     * stored coordinates, and starts loading. The container is made visible only when an ad loads,
     * so a failed request leaves it as the layout set it.
     */
    private void setupAd() {
        final LinearLayout adContainer = ButterKnife.findById(mMainLayout, R.id.linearlayout_weather_ad_container);

        mAdView = new PublisherAdView(getActivity());
        // The ad unit id is read from remote config each time the view is created.
        mAdView.setAdUnitId(RemoteConfigHelper.getDFPSiteId());
        mAdView.setAdSizes(new AdSize(88, 31));
        adContainer.addView(mAdView);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        Bundle bundle = new Bundle();
        // The tag is "weather," followed by the selected city key after
        // SystemUtils.cleanTagString; the market and its selected city must be non-null here.
        bundle.putString("tag", String.format(Locale.US, "weather,%s",
                SystemUtils.cleanTagString(SyvoVoApplication.getMarket().getSelectedCity().getKey())));
        // Coordinates are read from preferences as strings and are passed as null when they were
        // never stored.
        bundle.putString("lat", prefs.getString("sp_lat", null));
        bundle.putString("long", prefs.getString("sp_lng", null));

        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adContainer.setVisibility(View.VISIBLE);
            }
        });

        // Registers the listed test devices and attaches the targeting bundle as AdMob network
        // extras.
        PublisherAdRequest adRequest = new PublisherAdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .addTestDevice("468D0AC00CADD8E3D81C76D55D838BED")
                .addNetworkExtras(new AdMobExtras(bundle))
                .build();
        mAdView.loadAd(adRequest);
    }
}
