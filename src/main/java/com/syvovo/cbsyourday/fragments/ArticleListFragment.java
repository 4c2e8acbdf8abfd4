/*
 * Shows one feed's articles as a scrolling list, with a banner ad that slides in and out as the
 * user scrolls. newInstance puts the Feed in the argument bundle. onCreateView wires up the ad,
 * the list footer, item clicks and pull-to-refresh. getFeeds asks Flow for that single feed and
 * replaces the adapter's rows when the request succeeds. A fetch runs on every resume, on each
 * content-update broadcast relayed by BaseFragment through gotFeedUpdate, and on a swipe. The ad
 * listener, the scroll listener and toggleAd share the flags isAdLoaded, isAdTimedOut and
 * isAdVisible, so the ad stays shown for five seconds after it loads before scrolling may hide it.
 */
package com.syvovo.cbsyourday.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.volley.VolleyError;
import com.syvovo.cbsyourday.SyvoVoApplication;
import com.syvovo.cbsyourday.R;
import com.syvovo.cbsyourday.models.Feed;
import com.syvovo.cbsyourday.models.flow.FlowItem;
import com.syvovo.cbsyourday.network.Flow;
import com.syvovo.cbsyourday.utils.AnalyticsUtils;
import com.syvovo.cbsyourday.utils.RemoteConfigHelper;
import com.syvovo.cbsyourday.utils.SystemUtils;
import com.syvovo.cbsyourday.views.AdBanner;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class ArticleListFragment extends BaseFragment implements AdBanner.RequestCreator {

    public static final String LOG_TAG = ArticleListFragment.class.getSimpleName();
    /**
     * Key under which newInstance stores the Feed and getFeed reads it back; every other method
     * depends on this argument being present.
     */
    public static final String BUNDLE_FEED = "bundle.feed";

    @BindView(R.id.listview)
    ListView mListView;
    @BindView(R.id.article_list_ad)
    AdBanner mAdBanner;

    /**
     * isAdLoaded gates the scroll listener. isAdTimedOut turns true five seconds after load, and
     * until then toggleAd refuses to hide the ad. isAdVisible records the last state toggleAd
     * animated to, so a repeated request is skipped.
     */
    private boolean isAdVisible, isAdTimedOut, isAdLoaded;
    private ArticleAdapter mAdapter;
    /**
     * Estimated scroll offset from the previous onScroll call, compared with the new one to tell
     * which way the list moved.
     */
    private int mOldScroll;
    /**
     * Read from default shared preferences in onCreateView and sent only as ad targeting; the
     * value is null when the key was never stored.
     */
    private String mLatitude;
    private String mLongitude;
    private FrameLayout mListAdContainer;
    private SwipeRefreshLayout mSwipeLayout;

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_article_list;
    }

    @Override
    public String getActionBarTitle() {
        return getFeed().getName();
    }

    public static ArticleListFragment newInstance(Feed feed) {
        ArticleListFragment fragment = new ArticleListFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(BUNDLE_FEED, feed);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void gotFeedUpdate() {
        super.gotFeedUpdate();
        // A content-update broadcast triggers a plain fetch, not a refresh.
        getFeeds(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        ButterKnife.bind(this, view);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        mLatitude = preferences.getString("sp_lat", null);
        mLongitude = preferences.getString("sp_lng", null);

        // The banner builds its request through createAdFromBuilder below, which adds this
        // fragment's targeting.
        mAdBanner.setRequestCreator(this);
        mAdBanner.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                isAdLoaded = true;
                toggleAd(true);
                // The footer takes the banner's height, so the last rows can be scrolled clear of
                // the banner once it sits at the list's bottom edge.
                mListAdContainer.setLayoutParams(new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT, mAdBanner.getHeight()));
                // Until this fires 5000 ms after load, toggleAd(false) returns early, so the
                // freshly loaded ad cannot be scrolled away at once.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ArticleListFragment.this.isAdTimedOut = true;
                    }
                }, 5_000);
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                // isAdLoaded stays false after a failure, so the scroll listener never brings the
                // banner back.
                mAdBanner.setVisibility(View.GONE);
            }
        });

        // footer placeholder that gets the ad's height once loaded, plus a scroll listener
        mListAdContainer = new FrameLayout(getActivity());
        mListView.addFooterView(mListAdContainer);

        int margin = getResources().getDimensionPixelSize(R.dimen.half_margin);
        // Top and bottom padding of half_margin; with clipping off, rows scroll through the
        // padding instead of being cut off at it.
        mListView.setPadding(0, margin, 0, margin);
        mListView.setClipToPadding(false);

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                View child = view.getChildAt(0);

                if (child == null) return;

                int currentFirstVisibleItem = firstVisibleItem;
                // Estimates the offset by assuming every row has the first visible child's height.
                // Example: first visible item 3, child height 200, child top -50 gives 50 + 600 =
                // 650.
                int currentScrollY = -child.getTop() + currentFirstVisibleItem * child.getHeight();

                // An unchanged offset has no direction, and before an ad has loaded there is
                // nothing to move.
                if (currentScrollY == mOldScroll || !isAdLoaded) return;

                // totalItemCount includes the footer, so this is true only when the footer's row
                // is on screen.
                boolean isAtBottom = firstVisibleItem + visibleItemCount == totalItemCount;

                // Scrolling down hides the ad unless the list is at the bottom; scrolling up, or
                // reaching the bottom, shows it. Example: old 650, new 700, not at bottom gives
                // hide; new 600 gives show.
                if (currentScrollY > mOldScroll && !isAtBottom) {
                    toggleAd(false);
                } else {
                    toggleAd(true);
                }
                mOldScroll = currentScrollY;
            }
        });

        mAdapter = new ArticleAdapter(getActivity());

        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mNavigationListener.onFlowItemClicked((FlowItem) parent.getItemAtPosition(position), position);
            }
        });

        // Pages that start off-screen defer the load to setUserVisibleHint.
        if(getUserVisibleHint())
            mAdBanner.load();

        // The loading animation stays until the first successful response turns it off.
        toggleWaitingView(true);

        mSwipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Passes true so Flow treats this fetch as a refresh.
                getFeeds(true);
            }
        });
        mSwipeLayout.setColorSchemeResources(R.color.dark_blue, R.color.blue, R.color.light_blue, R.color.blue);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mAdBanner != null) {
            // The banner is paused and resumed in step with the fragment, and destroyed in
            // onDestroy.
            mAdBanner.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetched on every resume; results replace the rows.
        getFeeds(false);
        if (mAdBanner != null) {
            mAdBanner.resume();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mAdBanner != null) {
            mAdBanner.destroy();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.d(LOG_TAG, "isVisibleToUser changed! " + isVisibleToUser);
        if (isVisibleToUser) {
            // Analytics records a view each time the page becomes visible, named from the feed's
            // own name and its parent's name.
            AnalyticsUtils.getInstance().trackView(String.format("%s Home", getFeed().getName()),
                    String.format("%s:%s", getFeed().getParentName(), getFeed().getName()),
                    "Category Front");

            // Loads only if no ad has loaded yet, so swiping back to the page reuses the ad
            // already shown.
            if (mAdBanner != null && !isAdLoaded) {
                mAdBanner.load();
            }
        }
    }

    private Feed getFeed() {
        return getArguments().getParcelable(BUNDLE_FEED);
    }

    private void getFeeds(boolean isRefresh) {

        // Flow works on lists; this list holds just this fragment's feed. The same list is passed
        // to parseFeed, so the result can be looked up by feeds.get(0).
        final ArrayList<Feed> feeds = new ArrayList<>();
        feeds.add(getFeed());

        Flow.createRequest(feeds, RemoteConfigHelper.getArticlePagingLimit(),
                new Flow.FlowResponse() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // The response can arrive after the fragment has been detached; the views
                        // are not touched in that case.
                        if (!isAdded()) return;
                        toggleWaitingView(false);

                        LinkedHashMap<Feed, ArrayList<FlowItem>> ret = Flow.parseFeed(response, feeds);
                        // Replaces the rows, as on a pull-to-refresh.
                        mAdapter.clear();
                        mAdapter.addAll(ret.get(feeds.get(0)));
                        mSwipeLayout.setRefreshing(false);
                    }

                    @Override
                    public void onFailure(VolleyError error) {
                        // A failure only stops the refresh spinner, and the current rows stay in
                        // place.
                        mSwipeLayout.setRefreshing(false);
                    }
                }, isRefresh);
    }

    /**
     * Synchronized, shared by the ad listener and the scroll listener. It hides the ad by moving
     * it below the list, not by setting it GONE. Example: list height 1000, banner height 100
     * gives shown at y 900 and hidden at y 1000.
     */
    private synchronized void toggleAd(boolean visible) {

        // Returns when the state already matches, or when asked to hide before the five-second
        // timeout has passed.
        if (isAdVisible == visible || (!visible && !isAdTimedOut)) return;

        isAdVisible = visible;

        mAdBanner.setVisibility(View.VISIBLE);

        int bottomPosition = mListView.getHeight() - mAdBanner.getHeight();
        int hidePosition = mListView.getHeight();

        ViewPropertyAnimator animator = mAdBanner.animate();

        if (visible) {
            animator.y(bottomPosition);
        } else {
            animator.y(hidePosition);
        }
    }

    @Override
    public PublisherAdRequest createAdFromBuilder(PublisherAdRequest.Builder builder) {
        // Sends a "tag" value of "city,feed", with each part passed through
        // SystemUtils.cleanTagString; Locale.US keeps the formatting independent of the device
        // locale.
        builder.addCustomTargeting("tag", String.format(Locale.US, "%s,%s",
                SystemUtils.cleanTagString(SyvoVoApplication.getMarket().getSelectedCity().getKey()),
                SystemUtils.cleanTagString(getFeed().getName())));
        builder.addCustomTargeting("idfa", SyvoVoApplication.getAdvertiserId());
        builder.addCustomTargeting("lat", mLatitude);
        builder.addCustomTargeting("long", mLongitude);

        return builder.build();
    }


    /**
     * Passes resource id 0 to ArrayAdapter because getView builds every row itself from the
     * FlowItem.
     */
    private class ArticleAdapter extends ArrayAdapter<FlowItem> {

        private LayoutInflater mInflater;

        public ArticleAdapter(Context context) {
            super(context, 0);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            FlowItem item = getItem(position);

            // Only a new row gets its layout from the item's generatePreview, plus padding and a
            // white background. A recycled convertView keeps its layout and is only refilled by
            // setPreviewValues.
            if (convertView == null) {
                convertView = item.generatePreview(mInflater, null);
                // add padding
                int padding = getResources().getDimensionPixelSize(R.dimen.default_margin);
                convertView.setPadding(padding, padding, padding, padding);
                convertView.setBackgroundColor(Color.WHITE);
            }

            item.setPreviewValues(convertView);

            return convertView;
        }
    }
}
