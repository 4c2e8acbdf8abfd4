/*
 * Builds the home screen: a column of category widgets, one per front-page feed, above a row of
 * station logos, plus a banner ad that slides in and out as the user scrolls. Feeds reload on
 * resume, on pull-to-refresh and on feed updates. Each reload clears the old widgets and keeps a
 * fixed tail of children at the end of the content column. `isAdLoaded` links the ad and the feed
 * code: once an ad arrives, a spacer is appended to the column and must also survive each reload.
 * Widget taps are turned into carousel page numbers and sent to the navigation listener.
 */
package com.syvovo.cbsyourday.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.volley.VolleyError;
import com.syvovo.cbsyourday.SyvoVoApplication;
import com.syvovo.cbsyourday.R;
import com.syvovo.cbsyourday.interfaces.CenterFragmentNotifier;
import com.syvovo.cbsyourday.interfaces.NavigationListener;
import com.syvovo.cbsyourday.models.Feed;
import com.syvovo.cbsyourday.models.FeedCollection;
import com.syvovo.cbsyourday.models.RadioStation;
import com.syvovo.cbsyourday.models.VideoStation;
import com.syvovo.cbsyourday.models.flow.FlowItem;
import com.syvovo.cbsyourday.network.Flow;
import com.syvovo.cbsyourday.utils.AnalyticsUtils;
import com.syvovo.cbsyourday.utils.RemoteConfigHelper;
import com.syvovo.cbsyourday.utils.SystemUtils;
import com.syvovo.cbsyourday.widgets.CategoryWidget;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONObject;

public class FrontPageFragment extends BaseFragment implements CenterFragmentNotifier {

    public static String LOG_TAG = "FrontPageFragment";

    @BindView(R.id.linearlayout_front_page_container)
    LinearLayout mContentView;
    @BindView(R.id.linearlayout_ad_container)
    LinearLayout mAdContainer;
    @BindView(R.id.framelayout_station_parent)
    FrameLayout mStationsContainer;
    @BindView(R.id.scrollview_front_page)
    ScrollView mScrollView;
    @BindView(R.id.swipe_container)
    SwipeRefreshLayout mSwipeLayout;

    private PublisherAdView mAdView;
    /**
     * True once an ad has loaded. Besides enabling the scroll handling, it tells `addFeeds` that
     * the column ends with an extra spacer child.
     */
    private boolean isAdLoaded;
    /**
     * Whether `toggleAd` last slid the ad in. It lets repeated calls with the same state do
     * nothing.
     */
    private boolean isAdVisible;
    /**
     * Becomes true five seconds after an ad loads. Until then `toggleAd` refuses to hide the ad.
     */
    private boolean isAdTimedOut;
    private int mOffset;
    /**
     * Bottom edge of the visible area at the last scroll event handled. Comparing with it tells
     * scrolling down from scrolling up.
     */
    private int mOldScroll = 0;

    public FrontPageFragment() {
    }

    public static FrontPageFragment newInstance() {
        return new FrontPageFragment();
    }

    @Override
    public String getActionBarTitle() {
        return null;
    }

    @Override
    public void notifyFragmentVisibility() {
        Log.i(LOG_TAG, "notify fragment visibility");
        // Whether a view may be tracked is decided by the base class, so visibility alone does not
        // log a "Home" view.
        if (isAllowViewTrack()) {
            Log.d(LOG_TAG, "fragment is allowed to track visibility");
            AnalyticsUtils.getInstance().trackView("Home", "Home", "Home");
        } else {
            Log.d(LOG_TAG, "fragment is not allowed to track visibility");
        }
    }

    @Override
    protected void gotFeedUpdate() {
        super.gotFeedUpdate();
        // A feed update rebuilds the widgets without the pull-to-refresh flag.
        addFeeds(false);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_front_page;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        ButterKnife.bind(this, view);
        LinearLayout editLayout = ButterKnife.findById(view, R.id.linearlayout_edit_home_page);
        editLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mNavigationListener.onMenuItemClicked(NavigationListener.CBSMenuItem.EDIT_FRONT_PAGE);
            }
        });


        LinearLayout stationCell = ButterKnife.findById(view, R.id.linearlayout_station_container);

        //Add radio stations if we have any
        for (RadioStation station : SyvoVoApplication.getMarket().getSelectedCity().getRadioStations()) {
            if (station.isShowLogo()) {
                addStationToStationCell(stationCell, station.getImageUrl());
            }
        }

        //Add video stations if we have any
        for (VideoStation station : SyvoVoApplication.getMarket().getSelectedCity().getVideoStations()) {
            addStationToStationCell(stationCell, station.getImageUrl());
        }

        //Are there any stations at all?
        if (SyvoVoApplication.getMarket().selectedCityHasNoMedia()) {
            mStationsContainer.setVisibility(View.GONE);
        }


        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                addFeeds(true);
            }
        });
        mSwipeLayout.setColorSchemeResources(R.color.dark_blue,
                R.color.blue,
                R.color.light_blue,
                R.color.blue);
        // Creates `mAdView`, which `onPause`, `onResume` and `onDestroy` use without a null check.
        // So those rely on this view having been created first.
        setupAd();
        return view;
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            Log.d(LOG_TAG, "onHiddenChanged!, notify visibility");
            notifyFragmentVisibility();
        }
    }

    @Override
    public void onDestroyView() {
        // A recreated view has no spacer child yet, so `addFeeds` must not keep an extra trailing
        // child for it.
        isAdLoaded = false;
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        mAdView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mAdView.resume();
        // Feeds are fetched again each time the fragment resumes, not only on first display.
        addFeeds(false);
    }

    @Override
    public void onDestroy() {
        mAdView.destroy();
        super.onDestroy();
    }

    private void setupAd() {
        //Create the ad view
        mAdView = new PublisherAdView(getActivity());
        mAdView.setAdUnitId(RemoteConfigHelper.getDFPSiteId());
        mAdView.setAdSizes(new AdSize(88, 31));

        // The container's first child is kept. Any ad view left at index 1 by an earlier call is
        // replaced, so the container holds one ad view.
        if (mAdContainer.getChildCount() > 1) {
            mAdContainer.removeViewAt(1);
        }

        mAdContainer.addView(mAdView);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        String lat = preferences.getString("sp_lat", null);
        String lng = preferences.getString("sp_lng", null);

        //Create any parameters
        Bundle params = new Bundle();
        // The ad tag is "home," followed by the cleaned key of the selected city. `Locale.US`
        // keeps the formatting independent of the device language.
        params.putString("tag", String.format(Locale.US, "home,%s", SystemUtils.cleanTagString(SyvoVoApplication.getMarket().getSelectedCity().getKey())));

        // Location goes out only when both stored coordinates are present. Having only one of them
        // sends neither.
        if (lat != null && lng != null) {
            params.putString("lat", lat);
            params.putString("long", lng);
        }

        mAdView.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();

                if (!isAdded()) {
                    return;
                }

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isAdTimedOut = true;
                    }
                }, 5000);

                //An ad was loaded here - add a bit of padding at the bottom here so it doesn't get entirely toggled in our "toggleAd"
                isAdLoaded = true;

                mAdContainer.setVisibility(View.VISIBLE);

                // The spacer matches the ad container's height at load time, so the last widget
                // can scroll clear of the overlaid ad.
                mContentView.addView(new View(getActivity()), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mAdContainer.getHeight()));

                // Dropping the listener after the first load keeps later loads on this view from
                // adding more spacers or restarting the timer.
                mAdView.setAdListener(null);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);

                // A failed load hides the container. `isAdLoaded` stays false, so the scroll
                // listener ignores the ad.
                mAdContainer.setVisibility(View.GONE);
            }
        });


        //Load the ad:
        mAdView.loadAd(new PublisherAdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .addNetworkExtras(new AdMobExtras(params))
                .build());


        final int adHeight = getResources().getDimensionPixelSize(R.dimen.listitem_height);
        mScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {


                int scrollY = mScrollView.getScrollY();
                int height = mScrollView.getHeight();
                // `scroll` is the bottom edge of the visible area in content coordinates.
                int scroll = scrollY + height;

                // Equal to `scrollY < 0`, so over-scroll past the top is ignored.
                if (scroll - height < 0) {
                    return;
                }

                if (scroll == mOldScroll) {
                    return;
                }

                if (!isAdLoaded) {
                    return;
                }

                //Check if ad is fully visible. (or not - the delta is sort of imprecise)
                if (scroll >= mContentView.getHeight() - adHeight) {
                    toggleAd(true);
                } else if (scroll > mOldScroll) {
                    toggleAd(false);
                } else {
                    toggleAd(true);
                }
                // Updated only on events that passed every check above, so ignored events never
                // become the reference point.
                mOldScroll = scroll;
            }
        });
    }

    private synchronized void toggleAd(boolean show) {
        // Hiding is refused until the five-second timer set in `onAdLoaded` has fired. Showing is
        // always allowed.
        if (isAdVisible == show || (!show && !isAdTimedOut)) {
            return;
        }

        isAdVisible = show;

        mAdContainer.setVisibility(View.VISIBLE);
        int padding = mScrollView.getHeight() - mAdContainer.getHeight();

        // Shown, the container's top moves to the scroll view's height minus its own height;
        // hidden, to the full height. Example: a 1000 px scroll view and 100 px container give y
        // 900 and 1000.
        mAdContainer.animate().y(show ? padding : mScrollView.getHeight());
    }

    private void addFeeds(boolean didPullToRefresh) {
        // Removes every child except the last one, or the last two once the ad spacer exists.
        // Example with an ad: [w1, w2, tail, spacer] gives `removeViews(0, 4 - 1 - 1)`, which
        // drops w1 and w2. An error text at index 0 is cleared the same way.
        mContentView.removeViews(0, mContentView.getChildCount() - 1 - (isAdLoaded ? 1 : 0));
        final ArrayList<Feed> feeds = SystemUtils.getFrontPageOrdering(getActivity().getApplicationContext());

        toggleWaitingView(true);

        // Requests every feed from the stored front-page ordering in one call. It passes 0 here
        // where the list fragment passes a paging limit, and forwards whether a pull started the
        // reload.
        Flow.createRequest(feeds, 0, new Flow.FlowResponse() {
            @Override
            public void onSuccess(JSONObject response) {
                if (!isAdded()) {
                    return;
                }
                toggleWaitingView(false);
                LinkedHashMap<Feed, ArrayList<FlowItem>> feedsMap = Flow.parseFeed(response, feeds);
                Log.d(LOG_TAG, "Number of items in feeds: " + feedsMap.keySet().size());

                if (feedsMap.size() == 7) {
                    mOffset = 8;
                } else {
                    mOffset = 7;
                }
                // Widgets are added in the map's iteration order, which for a `LinkedHashMap` is
                // insertion order.
                Iterator<Feed> iterator = feedsMap.keySet().iterator();
                while (iterator.hasNext()) {
                    Feed currentFeed = iterator.next();

                    ArrayList<FlowItem> currentFeedItems = feedsMap.get(currentFeed);

                    final CategoryWidget widget = new CategoryWidget(getActivity(), currentFeed);

                    for (FlowItem item : currentFeedItems) {
                        widget.addItem(item, true);
                    }
                    if (mNavigationListener != null) {
                        widget.setNavigationListener(mNavigationListener);
                    }
                    // Each widget goes just before the kept tail children, so later widgets land
                    // below earlier ones and above the tail.
                    mContentView.addView(widget, mContentView.getChildCount() - 1 - (isAdLoaded ? 1 : 0));
                    LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) widget.getLayoutParams();

                    int margin = getResources().getDimensionPixelSize(R.dimen.default_margin);
                    linearParams.topMargin = linearParams.bottomMargin = margin / 2;
                    widget.setLayoutParams(linearParams);
                    widget.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (mNavigationListener != null) {
                                Feed feed = widget.getFeed();
                                // The feed's parent type and order are read at tap time to decide
                                // which carousel page opens.
                                Flow.FlowType type = feed.getParentFlowType();
                                int order = feed.getParentOrder();
                                if (type == Flow.FlowType.WEATHER) {
                                    mNavigationListener.onMenuItemClicked(NavigationListener.CBSMenuItem.WEATHER);
                                } else {
                                    if (!feed.isDefault()) {
                                        //Loop through collections
                                        ArrayList<FeedCollection> collections = SyvoVoApplication.getMarket().getSelectedCity().getFeedCollections();
                                        int index = -1;
                                        int page = 0;
                                        // `page` counts the non-weather collections before the one
                                        // containing the feed. Example: [News(A, B, C), Weather,
                                        // Sports(D, E)] with feed E ends with page 1 and index 1,
                                        // so {1, 0} is sent. If no collection holds the feed,
                                        // index stays -1 and -2 is sent.
                                        for (int j = 0; j < collections.size(); j++) {
                                            ArrayList<Feed> collectionFeeds = collections.get(j).getFeeds();

                                            //Find index of current feed
                                            for (int i = 0; i < collectionFeeds.size(); i++) {
                                                if (feed.equals(collectionFeeds.get(i))) {
                                                    index = i;
                                                    break;
                                                }
                                            }

                                            if (index != -1) {
                                                break;
                                            }
                                            page += collections.get(j).getFlowType() == Flow.FlowType.WEATHER ? 0 : 1;
                                        }
                                        // The carousel's pages leave out weather collections, and
                                        // it shows the feed at the index sent plus 1.
                                        mNavigationListener.onCategoryClicked(new int[]{page, index - 1});
                                    } else {
                                        //The feed is a default feed, not just a "news" feed
                                        ArrayList<FeedCollection> collections = SyvoVoApplication.getMarket().getSelectedCity().getFeedCollections();
                                        int index = 0;
                                        // The loop does not stop at a match, so the last
                                        // collection whose order equals the feed's parent order
                                        // wins. With no match the index is 0. With [News, Weather,
                                        // Sports] matching Sports, index is 1.
                                        for (int j = 0, page = 0; j < collections.size(); j++) {
                                            if (collections.get(j).getOrder() == order) {
                                                index = page;
                                            }
                                            // The carousel's pages leave out weather collections.
                                            page += collections.get(j).getFlowType() == Flow.FlowType.WEATHER ? 0 : 1;
                                        }
                                        mNavigationListener.onCategoryClicked(new int[]{index});
                                    }
                                }
                            }
                        }
                    });
                }
                // Stops the pull-to-refresh spinner whether or not a pull started this load.
                mSwipeLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(VolleyError error) {
                if (!isAdded()) {
                    return;
                }
                toggleWaitingView(false);
                mSwipeLayout.setRefreshing(false);
                //An error occurred, add a warning here
                TextView errorTextView = new TextView(getActivity());
                // A host that cannot be resolved gets the no-internet text; any other failure gets
                // the generic no-flow text.
                if (error.getCause() instanceof UnknownHostException) {
                    errorTextView.setText(R.string.error_no_internet);
                } else {
                    errorTextView.setText(R.string.error_no_flow);
                }
                errorTextView.setTextSize(16);
                int margin = getResources().getDimensionPixelSize(R.dimen.default_margin);
                errorTextView.setPadding(margin, margin, margin, margin);
                // Placed at the top of the column, ahead of the kept tail, so the next `addFeeds`
                // removes it.
                mContentView.addView(errorTextView, 0);
            }
        }, didPullToRefresh);
    }

    /**
     * Adds one square logo of `station_logo_size`, centred with half margins on each side.
     */
    private void addStationToStationCell(LinearLayout container, String imageUrl) {
        if (imageUrl != null) {
            ImageView logoView = new ImageView(getActivity());
            int dimen = getResources().getDimensionPixelSize(R.dimen.station_logo_size);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dimen, dimen);
            params.gravity = Gravity.CENTER;
            params.leftMargin = params.rightMargin = getResources().getDimensionPixelSize(R.dimen.half_margin);
            logoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            logoView.setLayoutParams(params);

            SystemUtils.loadImageIntoImageView(getActivity().getApplicationContext(), imageUrl, logoView);

            container.addView(logoView);
        }
    }
}
