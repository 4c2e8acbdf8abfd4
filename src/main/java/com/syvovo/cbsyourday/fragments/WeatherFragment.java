/*
 * Shows the selected city's weather in four swipeable pages: now, map, hourly and weekly.
 * onCreateView wires the pager and the row of page buttons, then requests the city's weather feed.
 * The first Weather item is stored in mWeatherForecast. Only after that is the adapter attached,
 * so each page fragment reads the forecast when the pager creates it. mCurrentPage follows the
 * selected page so that changeSelectedButton can clear the old button before it marks the new one.
 */
package com.syvovo.cbsyourday.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.volley.VolleyError;
import com.syvovo.cbsyourday.SyvoVoApplication;
import com.syvovo.cbsyourday.R;
import com.syvovo.cbsyourday.interfaces.CenterFragmentNotifier;
import com.syvovo.cbsyourday.models.Feed;
import com.syvovo.cbsyourday.models.FeedCollection;
import com.syvovo.cbsyourday.models.flow.FlowItem;
import com.syvovo.cbsyourday.models.flow.Weather;
import com.syvovo.cbsyourday.network.Flow;
import com.syvovo.cbsyourday.utils.AnalyticsUtils;
import com.syvovo.cbsyourday.utils.SystemUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONObject;

public class WeatherFragment extends BaseFragment implements CenterFragmentNotifier {

    public static String LOG_TAG = "WeatherFragment";
    /**
     * Holds the index of the button that is currently selected. changeSelectedButton deselects the
     * child at this index, so the field must be updated only after that call.
     */
    private int mCurrentPage = PAGE_NOW;

    @BindView(R.id.viewpager_weather) ViewPager mViewPager;
    @BindView(R.id.button_container) LinearLayout mButtonsContainer;

    /**
     * Created in onCreateView but attached to the pager only after the feed loads, so no page
     * exists before then.
     */
    private FragmentPagerAdapter mPagerAdapter;
    /**
     * Stays null until a fetch succeeds; the adapter's page builders pass null parts to the pages
     * while it is null.
     */
    private Weather mWeatherForecast;

    public static WeatherFragment newInstance() {
        return new WeatherFragment();
    }

    /**
     * Passes a visible hint to the page that is showing, if view tracking is allowed. Other pages
     * are left as they are.
     */
    @Override
    public void notifyFragmentVisibility() {
        Log.d(LOG_TAG, "notify visibility for current fragment");
        // Before the feed loads the pager has no adapter and no pages to notify.
        if (isAllowViewTrack() && mViewPager.getAdapter() != null) {
            // instantiateItem returns the page fragment already added at that position rather than
            // a new one.
            BaseFragment weatherFragment = (BaseFragment) mViewPager.getAdapter().instantiateItem(mViewPager, mViewPager.getCurrentItem());
            Log.d(LOG_TAG, "fragment is allowed to track visibility, notifying " + weatherFragment.getClass().getSimpleName());
            weatherFragment.setUserVisibleHint(true);
        } else {
            Log.d(LOG_TAG, "fragment is not allowed to track visibility");
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_weather;
    }

    @Override
    public String getActionBarTitle() {
        return getString(R.string.weather);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);

        ButterKnife.bind(this, root);

        AnalyticsUtils.getInstance().trackView("Weather Home", "Weather", "Weather");

        // Keeps up to two pages on each side alive. With four pages, from page 0 the pages 1 and 2
        // stay created, and page 3 is created once page 1 is reached.
        mViewPager.setOffscreenPageLimit(2);

        // Uses the child fragment manager, so the page fragments are nested in this fragment and
        // share its lifecycle.
        mPagerAdapter = new WeatherPagerAdapter(getChildFragmentManager());

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Runs before mCurrentPage is updated. For a swipe from page 0 to page 2, it
                // deselects button 0, selects button 2, and then mCurrentPage becomes 2.
                changeSelectedButton(position);
                mCurrentPage = position;
                // Only the Now page logs an analytics view on selection. The other pages log
                // nothing here.
                if (position == PAGE_NOW) {
                    AnalyticsUtils.getInstance().trackView("Weather Now", "Weather", "Weather");
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Button children map to pages by their index. The index is copied into a final local so
        // that each listener keeps its own value.
        for (int i = 0; i < mButtonsContainer.getChildCount(); i++) {
            final int index = i;
            mButtonsContainer.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(index);
                }
            });
        }

        // Runs on every view creation, so recreating the view requests the feed again.
        fetchWeatherFeed();

        return root;
    }

    private void changeSelectedButton(int index) {
        // Both indexes must be valid children of the button row, or getChildAt returns null and
        // this call fails.
        mButtonsContainer.getChildAt(mCurrentPage).setSelected(false);
        mButtonsContainer.getChildAt(index).setSelected(true);
    }

    private void fetchWeatherFeed() {
        Feed weatherFeed = null;

        // Find the weather feed of the selected city
        ArrayList<FeedCollection> collections = SyvoVoApplication.getMarket().getSelectedCity().getFeedCollections();
        // The loop does not break. If more than one collection is of the weather type, the first
        // feed of the last non-empty one is used.
        for (FeedCollection collection : collections) {
            if (collection != null) {
                if (collection.getFlowType() == Flow.FlowType.WEATHER) {
                    ArrayList<Feed> feeds = collection.getFeeds();
                    if (feeds != null && feeds.size() > 0)
                        weatherFeed = feeds.get(0);
                }
            }
        }

        // With no weather feed, no request is made, the waiting view never shows and the pager
        // stays without an adapter.
        if (weatherFeed != null) {
            // Build the feed bulk request
            final ArrayList<Feed> feeds = new ArrayList<>();
            feeds.add(weatherFeed);

            toggleWaitingView(true);
            Flow.createRequest(feeds, 1, new Flow.FlowResponse() {
                @Override
                public void onSuccess(JSONObject json) {
                    // Check that the fragment is still attached
                    if (!isAdded())
                        return;

                    toggleWaitingView(false);

                    // The results are keyed by the same Feed objects that were sent, so
                    // feeds.get(0) finds the weather list.
                    LinkedHashMap<Feed, ArrayList<FlowItem>> results = Flow.parseFeed(json, feeds);

                    if (results != null && results.size() > 0) {
                        ArrayList<FlowItem> weatherList = results.get(feeds.get(0));

                        if (weatherList != null && weatherList.size() > 0) {
                            // Only the first item is kept, and it is cast to Weather.
                            mWeatherForecast = (Weather) weatherList.get(0);
                            // Set after mWeatherForecast is assigned, so getItem builds pages from
                            // the loaded data.
                            mViewPager.setAdapter(mPagerAdapter);
                            // setAdapter does not call onPageSelected for page 0, so the Now
                            // button is marked by hand here.
                            changeSelectedButton(PAGE_NOW);
                        }
                    }
                }

                @Override
                public void onFailure(VolleyError error) {
                    // Check that the fragment is still attached
                    if (!isAdded())
                        return;

                    toggleWaitingView(false);
                    // On failure the pager stays empty. Nothing in this fragment retries the
                    // request.
                    SystemUtils.displayNoNetworkDialog(getActivity());
                }
            });
        }

    }

    /**
     * These indexes follow the order of titles and of the button children used by the click
     * handlers.
     */
    private static final int PAGE_NOW = 0;
    private static final int PAGE_MAP = 1;
    private static final int PAGE_HOURLY = 2;
    private static final int PAGE_WEEKLY = 3;

    public class WeatherPagerAdapter extends FragmentPagerAdapter {
        /**
         * The length of this array sets getCount, which is four pages.
         */
        private String titles[] = new String[]{"Now", "Map", "Hourly", "Weekly"};

        public WeatherPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;

            // There is no default case: a position outside 0 to 3 returns null.
            switch (position) {
                case PAGE_NOW:
                    fragment = getCurrentForecastFragment();
                    break;
                case PAGE_MAP:
                    fragment = getWeatherMapFragment();
                    break;
                case PAGE_HOURLY:
                    fragment = getHourlyForecastFragment();
                    break;
                case PAGE_WEEKLY:
                    fragment = getWeeklyForecastFragment();
                    break;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        private Fragment getCurrentForecastFragment() {
            return WeatherNowFragment.newInstance(mWeatherForecast != null ? mWeatherForecast.getCurrentForecast() : null);
        }

        private Fragment getWeatherMapFragment() {
            String wundergroundApiKey = getString(R.string.weather_api_key);

            String zip = SyvoVoApplication.getMarket().getSelectedCity().getZip();

            int weatherMarginPixels = getResources().getDimensionPixelSize(R.dimen.weather_view_margin);
            // Subtracts the margin from both sides for the width but only once for the height. For
            // example, a pager 1080 by 1600 px with a 16 px margin gives 1048 by 1584.
            int width = mViewPager.getWidth() - (2 * weatherMarginPixels);
            int height = mViewPager.getHeight() - weatherMarginPixels;

            // Locale.US keeps the %d numbers in ASCII digits on any device locale. The size is
            // read when the page is created.
            String googlemapsQuery = String.format(Locale.US,
                    "http://api.wunderground.com/api/%s/animatedradar/q/%s.gif?num=15&width=%d&height=%d&newmaps=1",
                    wundergroundApiKey, zip, width, height);
            return WeatherMapFragment.newInstance(googlemapsQuery);
        }

        private Fragment getHourlyForecastFragment() {
            return WeatherHourlyFragment.newInstance(mWeatherForecast != null ? mWeatherForecast.getHourlyForecasts() : null);
        }

        private Fragment getWeeklyForecastFragment() {
            return WeatherWeeklyFragment.newInstance(mWeatherForecast != null ? mWeatherForecast.getWeekForecasts() : null);
        }
    }
}
