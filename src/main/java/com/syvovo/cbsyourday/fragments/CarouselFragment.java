/*
 * Shows a pager over the selected city's feed collections or, one level down, over the feeds of a
 * single collection. The int array given to newInstance picks the mode: with one entry it is the
 * collection page, and with two entries they are the collection index and the sub-feed index. The
 * title and the visibility signal both go to the fragment on the current page, which the adapter's
 * instantiateItem returns. Weather collections are removed before either adapter is built, so the
 * indices refer to the filtered list.
 */
package com.syvovo.cbsyourday.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.syvovo.cbsyourday.SyvoVoApplication;
import com.syvovo.cbsyourday.R;
import com.syvovo.cbsyourday.interfaces.CenterFragmentNotifier;
import com.syvovo.cbsyourday.interfaces.NavigationListener;
import com.syvovo.cbsyourday.models.Feed;
import com.syvovo.cbsyourday.models.FeedCollection;
import com.syvovo.cbsyourday.network.Flow;
import com.syvovo.cbsyourday.widgets.CarouselAdapter;
import com.syvovo.cbsyourday.widgets.CarouselViewPager;

import java.util.ArrayList;
import java.util.Iterator;

public class CarouselFragment extends BaseFragment implements CenterFragmentNotifier {

    public static final String LOG_TAG = CarouselFragment.class.getSimpleName();

    public static final String BUNDLE_POSITION = "bundle.position";

    @BindView(R.id.viewpager_carousel)
    CarouselViewPager mViewPager;

    public static CarouselFragment newInstance(int[] position) {
        CarouselFragment fragment = new CarouselFragment();
        Bundle bundle = new Bundle();
        bundle.putIntArray(BUNDLE_POSITION, position);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden == false) {
            Log.d(LOG_TAG, "onHiddenChanged!, notify visibility");
            notifyFragmentVisibility();
        } // if hidden is false
    }

    @Override
    public String getActionBarTitle() {
        // Returns null before the pager and its adapter exist, or when there are no pages.
        if (mViewPager == null || mViewPager.getAdapter() == null ||
                mViewPager.getAdapter().getCount() <= 0)
            return null;

        // Takes the page fragment at the current item from the adapter and asks it for its title;
        // this cast requires every page to be a BaseFragment.
        BaseFragment fragment = (BaseFragment) mViewPager.getAdapter().instantiateItem(
                mViewPager, mViewPager.getCurrentItem());

        return fragment.getActionBarTitle();
    }

    @Override
    public void notifyFragmentVisibility() {
        Log.d(LOG_TAG, "notify visibility for current fragment");
        if (isAllowViewTrack() == true) {
            BaseFragment fragment = (BaseFragment) mViewPager.getAdapter().instantiateItem(
                    mViewPager, mViewPager.getCurrentItem());
            Log.d(LOG_TAG, "fragment is allowed to track visibility, notifying " +
                    fragment.getClass().getSimpleName());
            // Setting the visible hint makes the page run its own visibility work; for
            // ArticleListFragment that means tracking analytics and loading an ad.
            fragment.setUserVisibleHint(true);
        } // if view is allowed to track visibility
        else {
            Log.d(LOG_TAG, "fragment is not allowed to track visibility");
        } // else view is not allowed to track visibility
    } // notifyFragmentVisibility

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        ButterKnife.bind(this, view);

        // The list is copied, so removing Weather entries leaves the market's own list untouched.
        ArrayList<FeedCollection> feedCollections = new ArrayList<>(SyvoVoApplication.getMarket()
                .getSelectedCity().getFeedCollections());

        // weather collections get no page in the carousel
        for (Iterator<FeedCollection> iterator = feedCollections.iterator(); iterator.hasNext();) {
            FeedCollection feedCollection = iterator.next();
            // Exact, case-sensitive match on the item class "Weather".
            if (feedCollection.getItemClass().equals("Weather")) {
                iterator.remove();
            }
        } // for

        mViewPager.setOnNewPageListener(new CarouselViewPager.onNewPageListener() {
            @Override
            public void onNewPage(int position) {
                // On each new page, the title comes from that page's fragment and goes straight to
                // the activity.
                String title = getActionBarTitle();
                NavigationListener navigationListener = (NavigationListener) getActivity();
                navigationListener.onCustomTitle(title);
            }
        });

        if (!isSubCategory()) {
            CategoriesAdapter adapter = new CategoriesAdapter(getChildFragmentManager(), feedCollections);
            mViewPager.setAdapter(adapter);
            mViewPager.setCurrentItem(getPosition()[0]);
        } else {
            // Sub-category mode pages through the feeds of collection position[0].
            SubCategoriesAdapter adapter = new SubCategoriesAdapter(getChildFragmentManager(),
                    feedCollections.get(getPosition()[0]).getFeeds(), mViewPager);
            mViewPager.setAdapter(adapter);
            // The page index is the sub-feed index plus one. Example: position {2, 0} opens
            // collection 2's feeds on page 1.
            mViewPager.setCurrentItem(getPosition()[1] + 1);
        }

        return view;
    }

    private int[] getPosition() {
        return getArguments().getIntArray(BUNDLE_POSITION);
    }

    private boolean isSubCategory() {
        return getPosition().length > 1;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_carousel;
    }

    private class CategoriesAdapter extends CarouselAdapter {

        private ArrayList<FeedCollection> feedCollections = new ArrayList<>();

        public CategoriesAdapter(FragmentManager fragmentManager, ArrayList<FeedCollection> feedCollections) {
            super(fragmentManager);
            this.feedCollections = feedCollections;
        }

        @Override
        public Fragment getCarouselItem(int position) {

            BaseFragment fragment = null;

            FeedCollection feedCollection = feedCollections.get(position);

            // Each flow type maps to its own list fragment. A type not matched here leaves
            // fragment as null, and null is returned.
            switch (feedCollection.getFlowType()) {
                case ARTICLE:
                    fragment = ArticleCategoriesFragment.newInstance(feedCollection, position);
                    break;
                case EVENT:
                    fragment = EventListFragment.newInstance(feedCollection);
                    break;
                case VIDEO:
                    // Video and offer pages show only the collection's first feed.
                    fragment = FlowItemListFragment.newInstance(Flow.FlowType.VIDEO, feedCollection.getFeeds().get(0));
                    break;
                case OFFER:
                    fragment = FlowItemListFragment.newInstance(Flow.FlowType.OFFER, feedCollection.getFeeds().get(0));
                    break;
            }

            return fragment;
        }

        @Override
        public int getCarouselCount() {
            return feedCollections.size();
        }
    }

    private class SubCategoriesAdapter extends CarouselAdapter {

        private ArrayList<Feed> feeds = new ArrayList<>();

        public SubCategoriesAdapter(FragmentManager fragmentManager, ArrayList<Feed> feeds, ViewPager vp) {
            super(fragmentManager);
            this.feeds = feeds;
        }

        public ArrayList<Feed> getFeeds() {
            return feeds;
        }

        @Override
        public Fragment getCarouselItem(int position) {
            // Every sub-category page is an ArticleListFragment for one feed.
            return ArticleListFragment.newInstance(feeds.get(position));

        }

        @Override
        public int getCarouselCount() {
            return feeds.size();
        }
    }
}
