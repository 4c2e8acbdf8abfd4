package com.syvovo.cbsyourday.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.android.volley.VolleyError;
import com.syvovo.cbsyourday.R;
import com.syvovo.cbsyourday.models.Feed;
import com.syvovo.cbsyourday.models.FeedCollection;
import com.syvovo.cbsyourday.models.flow.Event;
import com.syvovo.cbsyourday.models.flow.FlowItem;
import com.syvovo.cbsyourday.network.Flow;
import com.syvovo.cbsyourday.utils.AnalyticsUtils;
import com.syvovo.cbsyourday.utils.RemoteConfigHelper;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Special event fragment that looks like a list of articles
 */
public class EventListFragment extends BaseFragment {
	/**
	 * The feed collection is stored in the arguments bundle under this key.
	 */
	private static final String BUNDLE_FEED_COLLECTION = "bundle.feed_collection";

	// keep a reference to each feed's original events
	// this needs to be done so that we have a positive index into the feed the event pager loads
	private LinkedHashMap<Feed, ArrayList<FlowItem>> mOriginalEvents;
	
	public static EventListFragment newInstance(FeedCollection feedCollection) {
		EventListFragment fragment = new EventListFragment();
		Bundle bundle = new Bundle();
		bundle.putParcelable(BUNDLE_FEED_COLLECTION, feedCollection);
		fragment.setArguments(bundle);
		
		return fragment;
	}
	
	public FeedCollection getFeedCollection() {
		return getArguments().getParcelable(BUNDLE_FEED_COLLECTION);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		ListView listview = (ListView) ButterKnife.findById(view, R.id.listview_flowitem);
		
		// set the vertical padding
		int defaultPadding = getResources().getDimensionPixelSize(R.dimen.default_margin);
		listview.setPadding(0, defaultPadding, 0, defaultPadding);
		
		// bind the adapter
		final EventAdapter adapter = new EventAdapter(getActivity());
		listview.setAdapter(adapter);
		
		// Set up network request
		toggleWaitingView(true);
		
		// create Flow request
		Flow.createRequest(getFeedCollection().getFeeds(), RemoteConfigHelper.getArticlePagingLimit(), new Flow.FlowResponse() {
			@Override
			public void onSuccess(JSONObject response) {
				// check if this fragment is added to it's activity
				if (!isAdded())
					return;
				
				// disable waiting indicator
				toggleWaitingView(false);
				
				// parse the flow
				LinkedHashMap<Feed, ArrayList<FlowItem>> flow = Flow.parseFeed(response, getFeedCollection().getFeeds());
				
				// collect all events together
				ArrayList<Event> events = new ArrayList<Event>();
				Iterator<Feed> iterator = flow.keySet().iterator();
				// All parsed items of each feed, past events included. Click handlers find an
				// event's index in its feed's list, so it has to hold the same Event instances
				// that are shown.
				mOriginalEvents = flow;
				while (iterator.hasNext()) {
					ArrayList<FlowItem> items = flow.get(iterator.next());

					for (FlowItem item : items) {
						if (item instanceof Event) {
							Event event = (Event) item;
							// Event is in the future, so add it to the list
							if (event.getTimestamp() > System.currentTimeMillis()) {
								events.add(event);
							}
						}
					}
				}
				
				// sort the events
				Collections.sort(events);
				
				// add the events to the appropriate day
				LinkedHashMap<String, ArrayList<Event>> searchable = new LinkedHashMap<String, ArrayList<Event>>();
				Calendar days = Calendar.getInstance();
				SimpleDateFormat formatter = new SimpleDateFormat("EEEE, MMMM d", Locale.US);
				for (int i = 0; i < events.size(); i++) {
					Event event = events.get(i);
					String titleDate = formatter.format(new Date(event.getTimestamp()));
					
					// Make today "Today"
					Calendar eventDate = Calendar.getInstance();
					eventDate.setTimeInMillis(event.getTimestamp());
					// Year, month and day are compared one by one, so an event from earlier today
					// that has already passed still gets filtered out above.
					if (eventDate.get(Calendar.YEAR) == days.get(Calendar.YEAR) && eventDate.get(Calendar.MONTH) == days.get(Calendar.MONTH) && eventDate.get(Calendar.DAY_OF_MONTH) == days.get(Calendar.DAY_OF_MONTH)) {
						titleDate = getString(R.string.today);
					}
					
					// Same-day events share one header key, for example "Friday, June 7" or
					// "Today".
					if (searchable.containsKey(titleDate)) {
						searchable.get(titleDate).add(event);
					} else {
						ArrayList<Event> list = new ArrayList<Event>();
						list.add(event);
						searchable.put(titleDate, list);
					}
				}
				
				// set the events in the adapter
				adapter.setEvents(searchable);
			}
			
			@Override
			public void onFailure(VolleyError error) {
				// check if this fragment is added to it's activity
				if (!isAdded())
					return;
				
				toggleWaitingView(false);
			}
		});
		
		return view;
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		
		if (isVisibleToUser) {
			// A page view is tracked each time the list becomes visible, named after the
			// collection, for example "Sports Home".
			AnalyticsUtils.getInstance().trackView(String.format("%s Home", getFeedCollection().getName()), getFeedCollection().getName(), "Category Front");
		}
	}

	@Override
	public String getActionBarTitle() {
		return getFeedCollection().getName();
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.fragment_list;
	}

	/**
	 * Each row is one day: a header followed by that day's events, added as child views.
	 */
	private class EventAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private LinkedHashMap<String, ArrayList<Event>> mEvents;
		
		private int mPadding;
		private int mTitleColor;
		
		public EventAdapter(Context context) {
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mEvents = new LinkedHashMap<String, ArrayList<Event>>();
			mPadding = context.getResources().getDimensionPixelSize(R.dimen.default_margin);
			mTitleColor = context.getResources().getColor(R.color.dark_blue);
		}
		
		public void setEvents(LinkedHashMap<String, ArrayList<Event>> events) {
			this.mEvents = events;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// The count is the number of day groups, not the number of events.
			return mEvents.size();
		}
		
		@Override
		public ArrayList<Event> getItem(int position) {
			return mEvents.get(getTitle(position));
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		public String getTitle(int position) {
			Iterator<String> iterator = mEvents.keySet().iterator();
			// Walks the key set up to the position, so each lookup is linear in the number of
			// days. The position must be below getCount, or next throws.
			for (int i = 0; i < position; i++) {
				iterator.next();
			}
			
			return iterator.next();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String title = getTitle(position);
			final ArrayList<Event> events = getItem(position);
			
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.eventlist_item, parent, false);
			} else {
				// remove all elements added dynamically
				LinearLayout eventLayout = (LinearLayout) convertView;
				// Child 0 is the header; the event views from a recycled row are removed before
				// new ones are added.
				if (eventLayout.getChildCount() > 1) {
					eventLayout.removeViews(1, eventLayout.getChildCount() - 1);
				}
			}
			
			// get the header
			TextView textView = (TextView) convertView.findViewById(R.id.textview_event_title);
			textView.setText(title.toUpperCase(Locale.US));
			
			// add all of the events
			for (final Event event : events) {
				// manually set that we do not want to display the date
				event.setShowingDate(false);
				
				LinearLayout parentLayout = (LinearLayout) convertView;
				View view = event.generatePreview(mInflater, parentLayout);
				event.setPreviewValues(view);
				Event.EventViewHolder holder = (Event.EventViewHolder) view.getTag();
				holder.titleView.setTextColor(mTitleColor);
				
				// add padding around the view
				view.setPadding(mPadding, mPadding / 2, mPadding, mPadding / 2);
				
				// set an OnClickListener
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// notify the navigation listener of the clicked item
						mNavigationListener.onFlowItemClicked(event, mOriginalEvents.get(event.getFeed()).indexOf(event));
					}
				});
				
				parentLayout.addView(view);
			}
			
			return convertView;
		}
	}
}
