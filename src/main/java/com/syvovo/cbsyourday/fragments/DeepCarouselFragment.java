/*
 * Shows the items of a single feed as pages of a swipeable carousel, opening at a chosen item.
 * newInstance packs the feed and the start position into the arguments, and every later step reads
 * them back from there. onCreateView installs the inner adapter and requests that one feed from
 * Flow; on success it hands the parsed items to the adapter and jumps to the start page. Each page
 * change refreshes the action bar title from the page fragment, and visibility is passed on to the
 * current page. For article feeds an options menu offers a share dialog built from the apps that
 * accept a plain-text send intent.
 */
package com.syvovo.cbsyourday.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.volley.VolleyError;
import com.syvovo.cbsyourday.R;
import com.syvovo.cbsyourday.interfaces.CenterFragmentNotifier;
import com.syvovo.cbsyourday.models.Feed;
import com.syvovo.cbsyourday.models.flow.Article;
import com.syvovo.cbsyourday.models.flow.Event;
import com.syvovo.cbsyourday.models.flow.FlowItem;
import com.syvovo.cbsyourday.network.Flow;
import com.syvovo.cbsyourday.utils.RemoteConfigHelper;
import com.syvovo.cbsyourday.utils.SystemUtils;
import com.syvovo.cbsyourday.widgets.DeepCarouselAdapter;
import com.syvovo.cbsyourday.widgets.DeepCarouselViewPager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Displays a carousel of the deep items for a given Feed
 */
public class DeepCarouselFragment extends BaseFragment implements CenterFragmentNotifier {
	public static final String LOG_TAG = "DeepCarouselFragment";
	/**
	 * getPosition and getFeed read back exactly these keys, so the arguments must be set through
	 * newInstance before onCreate runs.
	 */
	private static final String BUNDLE_POSITION = "bundle.position";
	private static final String BUNDLE_FEED = "bundle.feed";
	
	/**
	 * Bound by ButterKnife in onCreateView and null before that; holds the carousel pages.
	 */
	@BindView(R.id.viewpager_carousel) DeepCarouselViewPager mViewPager;
	
	public static DeepCarouselFragment newInstance(Feed feed, int position) {
		DeepCarouselFragment fragment = new DeepCarouselFragment();
		Bundle bundle = new Bundle();
		bundle.putInt(BUNDLE_POSITION, position);
		bundle.putParcelable(BUNDLE_FEED, feed);
		fragment.setArguments(bundle);
		
		return fragment;
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);

		// Only the change to shown sends a notification; hiding does nothing here.
		if (hidden == false) {
			Log.d(LOG_TAG, "onHiddenChanged!, notify visibility");
			notifyFragmentVisibility();
		}
	}

	/**
	 * Marks the page fragment at the pager's current index as visible to the user, but only when
	 * isAllowViewTrack permits it.
	 */
	@Override
	public void notifyFragmentVisibility() {
		Log.d(LOG_TAG, "notify visibility for current fragment");
		if (isAllowViewTrack()){
			// The bounds check skips the call while the adapter has no page at that index, for
			// example index 0 with a count of 0.
			if (mViewPager.getCurrentItem() < mViewPager.getAdapter().getCount()){
				// instantiateItem is used to get the page fragment for the current index, so that
				// its setUserVisibleHint can be called directly.
				BaseFragment currentFragment = (BaseFragment) mViewPager.getAdapter().instantiateItem(mViewPager, mViewPager.getCurrentItem());
				Log.d(LOG_TAG, "fragment is allowed to track visibility, notifying " + currentFragment.getClass().getSimpleName());
				currentFragment.setUserVisibleHint(true);
			}
		} else {
			Log.d(LOG_TAG, "fragment is not allowed to track visibility");
		}
	}

	private int getPosition() {
		return getArguments().getInt(BUNDLE_POSITION);
	}

	private Feed getFeed() {
		return getArguments().getParcelable(BUNDLE_FEED);
	}

	/**
	 * Hands the title off to the current page fragment, and returns null while the pager, its
	 * adapter or its pages are not there yet.
	 */
	@Override
	public String getActionBarTitle() {
		if (mViewPager != null && mViewPager.getAdapter() != null && mViewPager.getAdapter().getCount() > 0) {
			DeepCarouselAdapter adapter = (DeepCarouselAdapter) mViewPager.getAdapter();
			BaseFragment fragment = (BaseFragment) adapter.instantiateItem(mViewPager, mViewPager.getCurrentItem());

			return fragment.getActionBarTitle();
		} else {
			return null;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Indicate that the fragment has menuitems to add to the actionbar
		if (getFeed().getParentFlowType() == Flow.FlowType.ARTICLE) {
			// The share menu is switched on only for article feeds, so onCreateOptionsMenu and the
			// share handling run only in that case.
			setHasOptionsMenu(true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// The pager must be bound before the adapter is set on it; super has already inflated the
		// layout from getLayoutResource.
		ButterKnife.bind(this, view);
		
		// The adapter starts empty and is filled by setDeeps when the request succeeds; it is
		// final so the callbacks can reach it.
		final DeepCarouselFragment.DeepFragmentCarouselAdapter adapter = new DeepFragmentCarouselAdapter(getChildFragmentManager());
		mViewPager.setAdapter(adapter);

		// Runs when the pager settles on a page; the isAdded check avoids updating the title once
		// the fragment has left its activity.
		mViewPager.setOnNewPageListener(new DeepCarouselViewPager.onNewPageListener() {
			@Override
			public void onNewPage(int position) {
				// check if this fragment is added to it's activity
				if (!isAdded())
					return;

				// update the title in the actionbar
				showTitle(getActionBarTitle());
			}
		});

		// start waiting indicator
		toggleWaitingView(true);

		// create the list of feeds which need updating
		final ArrayList<Feed> feeds = new ArrayList<Feed>();
		// This list holds only this feed and is used both for the request and for parsing, so the
		// parsed map has this feed as a key.
		feeds.add(getFeed());

		// create Flow request
		Flow.createRequest(feeds, RemoteConfigHelper.getArticlePagingLimit(), new Flow.FlowResponse() {
			@Override
			public void onSuccess(JSONObject response) {
				// check if the fragment is added to it's activity
				if (!isAdded())
					return;

				// disable waiting indicator
				toggleWaitingView(false);

				// parse the flow
				LinkedHashMap<Feed, ArrayList<FlowItem>> flow = Flow.parseFeed(response, feeds);
				// Looks up this feed's items in the parsed map under the feed read from the
				// arguments.
				ArrayList<FlowItem> deeps = flow.get(getFeed());

				adapter.setDeeps(deeps);
				// The pager index is one more than the stored item position, so position 0 opens
				// page 1 and position 3 opens page 4; false jumps there without a scroll
				// animation.
				mViewPager.setCurrentItem(getPosition() + 1, false);
			}

			// On failure the carousel stays empty and the user sees the no-network dialog.
			@Override
			public void onFailure(VolleyError error) {
				// check if this fragment is added to it's activity
				if (!isAdded())
					return;

				// disable waiting indicator
				toggleWaitingView(false);

				// display the warning for no network
				SystemUtils.displayNoNetworkDialog(getActivity());
			}
		});

		return view;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Adds the article menu, whose share entry is handled in onOptionsItemSelected.
		inflater.inflate(R.menu.menu_article, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_share) {
			displayShareDialog();
		}
		
		// The result of super is returned for every item, share included.
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Builds a dialog listing each activity that accepts a plain-text ACTION_SEND, and sends the
	 * current article's URL to the one the user picks.
	 */
	private void displayShareDialog() {
		// check if this fragment is added to it's activity
		if (!isAdded())
			return;

		// get the item to retrieve the url
		DeepFragmentCarouselAdapter adapter = (DeepFragmentCarouselAdapter) mViewPager.getAdapter();
		// The cast to ArticleFragment holds because this path is reached only through the article
		// menu, and for article feeds getCarouselItem makes ArticleFragment pages.
		ArticleFragment fragment = (ArticleFragment) adapter.getItem(mViewPager.getCurrentItem());

		// build the intent
		final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(android.content.Intent.EXTRA_TEXT, fragment.getArticle().getItemUrl());

		// The same list feeds the dialog adapter and the click handler, so dialog row n matches
		// activities.get(n).
		final List<ResolveInfo> activities = getActivity().getPackageManager().queryIntentActivities(intent, 0);

		// build the dialog
		AlertDialog.Builder builder = SystemUtils.defaultAlertDialogBuilder(getActivity());

		builder.setTitle(R.string.share)
				.setAdapter(new ShareAdapter(getActivity(), activities), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int n) {
						//	set the package to start the activity based on the name of the activity
						String packageName = activities.get(n).activityInfo.packageName;
						// Setting the package makes the intent resolve only within the chosen
						// app's package.
						intent.setPackage(packageName);

						startActivity(intent);
					}
				});

		// create the dialog and show it
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	public int getLayoutResource() {
		return R.layout.fragment_deepcarousel;
	}

	/**
	 * Supplies one carousel page per feed item, building an article or an event page according to
	 * the feed's parent flow type.
	 */
	private class DeepFragmentCarouselAdapter extends DeepCarouselAdapter {
		/**
		 * Starts empty so the carousel count is 0 before the request returns; setDeeps replaces
		 * the list rather than copying it.
		 */
		private ArrayList<FlowItem> deeps = new ArrayList<FlowItem>();
		
		public DeepFragmentCarouselAdapter(FragmentManager fm) {
			super(fm);
		}
		
		public void setDeeps(ArrayList<FlowItem> deeps) {
			this.deeps = deeps;
			// Makes the pager read the count and the pages again.
			notifyDataSetChanged();
		}
		
		@Override
		public int getCarouselCount() {
			return deeps.size();
		}
		
		@Override
		public Fragment getCarouselItem(int position) {
			// Items must be Article or Event instances to match the casts; for any other flow type
			// no page is built and null is returned.
			if (getFeed().getParentFlowType() == Flow.FlowType.ARTICLE) {
				return ArticleFragment.newInstance((Article) deeps.get(position));
			} else if (getFeed().getParentFlowType() == Flow.FlowType.EVENT) {
				return EventFragment.newInstance((Event) deeps.get(position));
			} else {
				return null;
			}
		}
	}

	/**
	 * Renders each resolved activity as a row showing its label and icon, both taken from the
	 * package manager.
	 */
	private class ShareAdapter extends ArrayAdapter<ResolveInfo> {
		private LayoutInflater mInflater;
		private PackageManager mPackageManager;

		public ShareAdapter(Context context, List<ResolveInfo> resolvers) {
			// Resource id 0 is passed because getView inflates share_item itself.
			super(context, 0, resolvers);

			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mPackageManager = getActivity().getPackageManager();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// get the item at position
			ResolveInfo item = getItem(position);

			// inflate the view if necessary
			if (convertView == null) {
				// Recycled rows are reused; a row is inflated only when none is passed in.
				convertView = mInflater.inflate(R.layout.share_item, parent, false);
			}

			// get view references
			TextView textView = (TextView) convertView.findViewById(R.id.textview_share);
			ImageView imageView = (ImageView) convertView.findViewById(R.id.imageview_share);

			// set values
			textView.setText(item.loadLabel(mPackageManager));
			// The label and the icon are loaded again on each getView call for the row being
			// shown.
			imageView.setImageDrawable(item.loadIcon(mPackageManager));

			return convertView;
		}
	}
}
