/*
 * Shows one feed collection as a column: an auto-advancing article slider built from the first
 * feed, then one CategoryWidget per later feed, plus a newsletter link for collections named news
 * or sports in any letter case. getFeeds requests all feeds through Flow, with a count of five for
 * the first feed and zero for the rest. On success it rebuilds everything below the slider and
 * restarts the paging timer. Loads run on resume, on a feed update and on pull-to-refresh, and
 * only the refresh passes forceReload true. The collection and position come from the arguments
 * set in newInstance, so the fragment must be created through it.
 */
package com.syvovo.cbsyourday.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.volley.VolleyError;
import com.syvovo.cbsyourday.SyvoVoApplication;
import com.syvovo.cbsyourday.R;
import com.syvovo.cbsyourday.interfaces.NavigationListener;
import com.syvovo.cbsyourday.models.Feed;
import com.syvovo.cbsyourday.models.FeedCollection;
import com.syvovo.cbsyourday.models.flow.Article;
import com.syvovo.cbsyourday.models.flow.FlowItem;
import com.syvovo.cbsyourday.network.Flow;
import com.syvovo.cbsyourday.utils.AnalyticsUtils;
import com.syvovo.cbsyourday.utils.SystemUtils;
import com.syvovo.cbsyourday.utils.infiniteArticlesPager.ArticlesSliderAdapter;
import com.syvovo.cbsyourday.utils.infiniteArticlesPager.InfiniteCirclePageIndicator;
import com.syvovo.cbsyourday.utils.infiniteArticlesPager.InfinitePagerAdapter;
import com.syvovo.cbsyourday.utils.infiniteArticlesPager.InfiniteSmartViewPager;
import com.syvovo.cbsyourday.widgets.CategoryWidget;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONObject;

public class ArticleCategoriesFragment extends BaseFragment {

    public static final String LOG_TAG = "ArticleCategoriesFragment";
    private static final String BUNDLE_FEED_COLLECTION = "bundle.feed_collection";
    private static final String BUNDLE_POSITION = "bundle.position";

    /**
     * The position is handed back as the first element of the array passed to onCategoryClicked
     * when a widget is tapped.
     */
    public static ArticleCategoriesFragment newInstance(FeedCollection feedCollection, int position) {
        ArticleCategoriesFragment fragment = new ArticleCategoriesFragment();
        Bundle args = new Bundle();
        args.putInt(BUNDLE_POSITION, position);
        args.putParcelable(BUNDLE_FEED_COLLECTION, feedCollection);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getActionBarTitle() {
        return getFeedCollection().getName();
    }

    private FeedCollection getFeedCollection() {
        return getArguments().getParcelable(BUNDLE_FEED_COLLECTION);
    }

    private int getPosition() {
        return getArguments().getInt(BUNDLE_POSITION);
    }

    /**
     * Item count requested from Flow for the first feed, the one that fills the slider.
     */
    private static final int VIEWPAGER_PAGES = 5;

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_categories;
    }

    @BindView(R.id.linearlayout_categories_container)
    LinearLayout mContentView;

    @BindView(R.id.swipe_container)
    SwipeRefreshLayout mSwipeLayout;

    private InfiniteCirclePageIndicator mCirclePageIndicator;
    private InfiniteSmartViewPager mViewPager;
    private ArticlesSliderAdapter mAdapter;
    /**
     * A Handler created without a Looper binds to the thread constructing the fragment, so
     * mShowNextPage runs on that thread's queue.
     */
    private Handler mTimerHandler = new Handler();
    /**
     * Pages right and reposts itself every 5000 ms to form the loop. The loop ends at the first
     * tick where the fragment is not visible, or when removeCallbacks drops the pending post.
     */
    private Runnable mShowNextPage = new Runnable() {
        public void run() {
            // if the fragment is not visible we "stop the loop"
            if(!ArticleCategoriesFragment.this.isVisible()) {
                return;
            }
            mViewPager.pageRight();
            mTimerHandler.postDelayed(this, 5000);
        }
    };

    @Override
    protected void gotFeedUpdate() {
        // A feed update reloads without forcing, the same as onResume.
        super.gotFeedUpdate();
        getFeeds(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        ButterKnife.bind(this, view);

        // Uses the child fragment manager because the adapter takes a FragmentManager, which nests
        // the slider pages inside this fragment.
        mAdapter = new ArticlesSliderAdapter(getChildFragmentManager());

        // add viewpager to ArticleCategoriesFragment
        View v = inflater.inflate(R.layout.viewpager_article_categories, mContentView, false);
        mViewPager = (InfiniteSmartViewPager) ButterKnife.findById(v, R.id.smartviewpager_article_category);
        mCirclePageIndicator = (InfiniteCirclePageIndicator) ButterKnife.findById(v, R.id.circlepageindicator_article_category);

        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mViewPager.getLayoutParams();
        final float ratio = 0.5625f; // 16:9
        // The height is 9/16 of the screen width for the image plus a fixed text band. For
        // example, a 1080 px screen gives 607.5, and with a 96 px band the int cast yields 703.
        params.height = (int) (((float) SystemUtils.getScreenWidth(getActivity())) * ratio + getResources().getDimensionPixelSize(R.dimen.viewpager_text_height));
        mViewPager.setLayoutParams(params);

        mAdapter.setContext(getActivity().getApplicationContext());
        mAdapter.setNavigationListener(mNavigationListener);
        // The slider view is added to mContentView here; on each successful load getFeeds removes
        // every child from index 1 onward and keeps index 0.
        mContentView.addView(v);

        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override public void onRefresh() {
                getFeeds(true);
            }
        });

        // Set the color scheme of the SwipeRefreshLayout (use 4 possible colors):
        mSwipeLayout.setColorSchemeResources(R.color.dark_blue, R.color.blue, R.color.light_blue, R.color.blue);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, which also restarts the paging timer that onPause cancelled.
        getFeeds(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // remove timer callback when fragment is on pause
        mTimerHandler.removeCallbacks(mShowNextPage);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Tracks the view only when the fragment becomes visible. For example, a collection named
        // Sports is logged as "Sports Home" under "Sports" with "Category Front".
        if (isVisibleToUser) {
            Log.i(LOG_TAG, "track on user visibility Hint");
            String name = getFeedCollection().getName();
            AnalyticsUtils.getInstance().trackView(
                    String.format("%s Home", name),
                    getFeedCollection().getName(),
                    "Category Front");
        }
    }

    private void getFeeds(boolean forceReload) {
        final ArrayList<Feed> feeds = getFeedCollection().getFeeds();
        toggleWaitingView(true);

        /* request the slider's pages for the first feed only */
        int[] itemCount = new int[feeds.size()];
        // Index 0 is written unconditionally, so the collection must hold at least one feed. The
        // loop sets 0 on every other index, which Java arrays already hold.
        itemCount[0] = VIEWPAGER_PAGES;
        for(int i=0; i<feeds.size(); i++) {
            if( i!=0 ) itemCount[i] = 0;
        }

        Flow.createRequest(feeds, itemCount, new Flow.FlowResponse() {
            @Override public void onSuccess(JSONObject response) {
                // The response can arrive after the fragment is detached, when getString and
                // getActivity can no longer be used, so the result is dropped.
                if (!isAdded()) {
                    return;
                }

                // cancel callback if we have already made a request
                mTimerHandler.removeCallbacks(mShowNextPage);
                // the widgets and newsletter link of an earlier load give way to the new ones
                mContentView.removeViews(1, mContentView.getChildCount() - 1);

                // The result is an insertion-ordered map, so its iteration order decides which
                // feed fills the slider and the order of the widgets below it.
                LinkedHashMap<Feed, ArrayList<FlowItem>> orderedFeedMap = Flow.parseFeed(response, feeds);

                Iterator<Feed> iterator = orderedFeedMap.keySet().iterator();
                String feedTitle = getFeedCollection().getName();
                // Starting true means no link is wanted, so only collections named news or sports,
                // in any letter case, start false.
                boolean newsletterLinkPlaced = !feedTitle.equalsIgnoreCase("news") && !feedTitle.equalsIgnoreCase("sports");
                ArrayList<FlowItem> viewPagerItems = new ArrayList<>();
                int count = 0;
                while (iterator.hasNext()) {
                    /* place newsletter placeholder at 3th position */
                    if (count == 2 && !newsletterLinkPlaced) {
                            // When count is 2, the slider feed and one widget are already handled,
                            // so the link becomes the container's third child.
                            View linkToNewsletterWidgetView = getLayoutInflater(null).inflate(R.layout.widget_newsletter_link, mContentView, false);
                            // An exact "News" selects the news texts; any other name gets the
                            // sports texts, whose content is formatted with the selected city's
                            // name.
                            String title = getString(feedTitle.equals("News") ? R.string.newsletter_widget_title_news : R.string.newsletter_widget_title_sports);
                            String content = feedTitle.equals("News") ?
                                              getString(R.string.newsletter_widget_content_news) :
                                              getString(R.string.newsletter_widget_content_sports, SyvoVoApplication.getMarket().getSelectedCity().getName());
                            ((TextView)linkToNewsletterWidgetView.findViewById(R.id.textview_newsletters_link_title)).setText(title);
                            ((TextView)linkToNewsletterWidgetView.findViewById(R.id.textview_newsletters_link_content)).setText(content);
                            linkToNewsletterWidgetView.setOnClickListener(new View.OnClickListener() {
                                @Override public void onClick(View view) {
                                    if (mNavigationListener != null)
                                        mNavigationListener.onMenuItemClicked(NavigationListener.CBSMenuItem.NEWSLETTERS);
                                }
                            });
                            mContentView.addView(linkToNewsletterWidgetView);
                            newsletterLinkPlaced = true;
                        // continue skips both next() and count++, so the same feed is handled on
                        // the next pass; with two feeds or fewer, count never reaches 2 and no
                        // link is added.
                        continue;
                    }

                    Feed feed = iterator.next();
                    ArrayList<FlowItem> items = orderedFeedMap.get(feed);

                    // save first feed to initialize viewpager
                    if (count == 0) {
                        // The first feed is not drawn as a widget; its items only fill the slider.
                        viewPagerItems = items;
                    }

                    else {
                        CategoryWidget categoryWidget = new CategoryWidget(getActivity(), feed);
                        if (mNavigationListener != null) categoryWidget.setNavigationListener(mNavigationListener);
                        for (FlowItem item : items) {
                            categoryWidget.addItem(item, true);
                        }

                        // This is the widget's index without the slider feed: the second feed
                        // gives pos 0 and the third gives pos 1. It is copied to a final local so
                        // the listener can capture it.
                        final int pos = count - 1;
                        categoryWidget.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (mNavigationListener != null)
                                    mNavigationListener.onCategoryClicked(new int[]{getPosition(), pos});
                            }
                        });

                        mContentView.addView(categoryWidget);

                        // Margins are set after addView, because the LinearLayout.LayoutParams
                        // cast relies on the params that addView assigns. Half of default_margin
                        // on each side leaves one full default_margin between neighbouring
                        // widgets.
                        ViewGroup.LayoutParams params = categoryWidget.getLayoutParams();
                        ((LinearLayout.LayoutParams) params).topMargin = getResources().getDimensionPixelSize(R.dimen.default_margin) / 2;
                        ((LinearLayout.LayoutParams) params).bottomMargin = getResources().getDimensionPixelSize(R.dimen.default_margin) / 2;
                        categoryWidget.setLayoutParams(params);
                    }
                    count++;
                }

                ArrayList<Article> articlesToDisplay = new ArrayList<>();
                for (FlowItem item : viewPagerItems) {
                    // The cast requires every item of the first feed to be an Article.
                    articlesToDisplay.add((Article)item);
                }

                // With no articles the pager keeps its current adapter, which is none on the first
                // load.
                if (articlesToDisplay.size() > 0) {
                    setArticlesForSlider(articlesToDisplay);
                }

                // hide waiting view after UI rendered
                toggleWaitingView(false);
                mSwipeLayout.setRefreshing(false);

                // post timer callback for the slider's automatic paging
                // this one is supposed to work the same way as timer thread
                mTimerHandler.postDelayed(mShowNextPage, 5000);
            }

            @Override public void onFailure(VolleyError error) {
                if (!isAdded()) {
                    return;
                }

                toggleWaitingView(false);
                mSwipeLayout.setRefreshing(false);

                // Only an unknown host opens the no-network dialog; any other error just stops the
                // spinners and leaves the current content as it is.
                if (error.getCause() instanceof java.net.UnknownHostException) {
                    SystemUtils.displayNoNetworkDialog(getActivity());
                }
            }
        }, forceReload);
    }

    private void setArticlesForSlider(ArrayList<Article> articles) {
        // Each load wraps mAdapter in a new InfinitePagerAdapter and swaps it onto the pager, so
        // the indicator is rebound to the pager after the swap.
        mAdapter.setArticles(articles);

        InfinitePagerAdapter infiniteAdapter = new InfinitePagerAdapter(getChildFragmentManager());
        infiniteAdapter.setAdapter(mAdapter);

        mViewPager.setAdapter(infiniteAdapter);
        mCirclePageIndicator.setViewPager(mViewPager);
        mViewPager.getAdapter().notifyDataSetChanged();
    }

}
