/*
 * Shows the items of one feed as a scrolling list of previews. `newInstance` stores the feed and
 * flow type in the fragment arguments, and the getters read them back, so every instance must be
 * built through it. `onCreateView` shapes the list by flow type, attaches a fresh adapter, then
 * requests just this feed. On success the parsed items are appended to the adapter. On failure the
 * network dialog shows. A tap is passed to the navigation listener with a position that leaves out
 * any header.
 */
package com.syvovo.cbsyourday.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.android.volley.VolleyError;
import com.syvovo.cbsyourday.SyvoVoApplication;
import com.syvovo.cbsyourday.R;
import com.syvovo.cbsyourday.models.Feed;
import com.syvovo.cbsyourday.models.flow.FlowItem;
import com.syvovo.cbsyourday.models.flow.Offer;
import com.syvovo.cbsyourday.network.Flow;
import com.syvovo.cbsyourday.utils.AnalyticsUtils;
import com.syvovo.cbsyourday.utils.RemoteConfigHelper;
import com.syvovo.cbsyourday.utils.SystemUtils;
import com.syvovo.cbsyourday.widgets.ResizableImageView;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONObject;

public class FlowItemListFragment extends BaseFragment {
    private static final String BUNDLE_FEED = "bundle.feed";
    private static final String BUNDLE_FLOW_TYPE = "bundle.flow_type";

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            FlowItem item = (FlowItem) adapterView.getItemAtPosition(i);
            // The banner header has no item; the position passed on is the item's place in the
            // feed, not counting the header.
            if (item == null) return;
            // With the video banner as the one header, tapping the first feed row gives i = 1 and
            // sends 1 - 1 = 0. Without a banner the header count is 0 and i is sent unchanged.
            mNavigationListener.onFlowItemClicked(item, i - ((ListView) adapterView).getHeaderViewsCount());
        }
    };

    public FlowItemListFragment() {

    }

    /**
     * Feed and type go into the arguments Bundle rather than fields, so the framework restores
     * them when it recreates the fragment.
     */
    public static FlowItemListFragment newInstance(Flow.FlowType type, Feed feed) {
        FlowItemListFragment fragment = new FlowItemListFragment();

        Bundle args = new Bundle();
        args.putParcelable(BUNDLE_FEED, feed);
        args.putSerializable(BUNDLE_FLOW_TYPE, type);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_list;
    }

    @Override
    public String getActionBarTitle() {
        return getFeed().getName();
    }


    public Feed getFeed() {
        // Needs the arguments set by `newInstance`; with no arguments Bundle this dereferences
        // null.
        return getArguments().getParcelable(BUNDLE_FEED);
    }

    public Flow.FlowType getFlowType() {
        return (Flow.FlowType) getArguments().getSerializable(BUNDLE_FLOW_TYPE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        ListView listview = ButterKnife.findById(view, R.id.listview_flowitem);

        Flow.FlowType flowType = getFlowType();

        if (flowType == Flow.FlowType.VIDEO) {

            //Are we supposed to show a banner here (for video personality)?
            if (!TextUtils.isEmpty(RemoteConfigHelper.getVideoPersonalityImageIphoneUrl())) {
                ResizableImageView imageView = new ResizableImageView(getActivity());
                String imageUrl = SyvoVoApplication.isTablet() ? RemoteConfigHelper.getVideoPersonalityImageIpadUrl() : RemoteConfigHelper.getVideoPersonalityImageIphoneUrl();
                SystemUtils.loadImageIntoImageView(getActivity().getApplicationContext(), imageUrl, imageView);
                // List children take `AbsListView` layout params: full width, with the height
                // following the image.
                imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                // Added before `setAdapter` below, since older platform versions reject header
                // views added after an adapter is set.
                listview.addHeaderView(imageView);
            }
        } else if (flowType == Flow.FlowType.OFFER) {
            int margin = getResources().getDimensionPixelSize(R.dimen.half_margin);
            listview.setPadding(0, margin, 0, margin);
        }


        // A new adapter is made on each view creation, so `addAll` in the callback never stacks
        // items onto an older list.
        final FlowItemAdapter adapter = new FlowItemAdapter(getActivity());

        listview.setAdapter(adapter);
        listview.setOnItemClickListener(itemClickListener);

        toggleWaitingView(true);

        final ArrayList<Feed> feeds = new ArrayList<Feed>();
        feeds.add(getFeed());

        // The list holds only this fragment's feed, and the item count comes from the
        // remote-config paging limit.
        Flow.createRequest(feeds, RemoteConfigHelper.getArticlePagingLimit(), new Flow.FlowResponse() {
            @Override
            public void onSuccess(JSONObject response) {

                // The response can arrive after the fragment was detached, when `getActivity` and
                // resources are no longer usable.
                if (!isAdded()) {
                    return;
                }
                toggleWaitingView(false);
                LinkedHashMap<Feed, ArrayList<FlowItem>> feedsMap = Flow.parseFeed(response, feeds);

                //Populate the view with the listitems, grab the items for the specific feed
                ArrayList<FlowItem> feedItems = feedsMap.get(feeds.get(0));
                adapter.addAll(feedItems);

            }

            // On failure the waiting view goes and the no-network warning shows.
            @Override
            public void onFailure(VolleyError error) {
                if (!isAdded()) {
                    return;
                }
                toggleWaitingView(false);
                SystemUtils.displayNoNetworkDialog(getActivity());
            }
        });
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // Runs on each switch to visible, so every return to this page logs a view named
            // "<feed name> Home".
            AnalyticsUtils.getInstance().trackView(String.format("%s Home", getFeed().getName()), getFeed().getName(), "Category Front");
        }
    }

    private class FlowItemAdapter extends ArrayAdapter<FlowItem> {

        private LayoutInflater mInflater;

        public FlowItemAdapter(Context context) {
            // Resource id 0 because `getView` builds every row itself instead of inflating a
            // layout through the base adapter.
            super(context, 0);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FlowItem item = getItem(position);

            // The item builds its own preview row only when there is no recycled view to reuse.
            // Background and bottom padding are set once here and kept by the recycled view.
            if (convertView == null) {
                convertView = item.generatePreview(mInflater, parent);
                convertView.setBackgroundResource(R.drawable.bg_widget);
                int margin = getResources().getDimensionPixelSize(R.dimen.default_margin);

                convertView.setPadding(0, 0, 0, margin);
            }
            // In an offer list the first row is flagged as the deal of the day before its values
            // are filled in.
            if (position == 0 && item.getFlowType() == Flow.FlowType.OFFER) {
                ((Offer) item).setDealOfTheDay(true);
            }
            item.setPreviewValues(convertView);
            return convertView;
        }
    }

}
