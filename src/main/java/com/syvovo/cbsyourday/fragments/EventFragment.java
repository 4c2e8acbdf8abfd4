/*
 * Shows one event passed in through the arguments: its image, title, formatted time, venue,
 * address and optional details, plus ticketing and website buttons. When its URL is present, each
 * button stacks a web view fragment over the activity's fragment container. A tap on the address
 * block opens a map app through a geo URI. newInstance must be used so that getEvent finds the
 * event under its argument key.
 */
package com.syvovo.cbsyourday.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.syvovo.cbsyourday.SyvoVoApplication;
import com.syvovo.cbsyourday.R;
import com.syvovo.cbsyourday.models.flow.Event;
import com.syvovo.cbsyourday.utils.SystemUtils;
import com.syvovo.cbsyourday.widgets.ResizableImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Fragment display for Event Feed items
 */
public class EventFragment extends BaseFragment {
	private static final String BUNDLE_EVENT = "bundle.event";
	
	public static EventFragment newInstance(final Event event) {
		EventFragment fragment = new EventFragment();
		Bundle bundle = new Bundle();
		bundle.putParcelable(BUNDLE_EVENT, event);
		fragment.setArguments(bundle);
		
		return fragment;
	}

	@Override
	public String getActionBarTitle() {
		return SyvoVoApplication.getContext().getString(R.string.event);
	}

	public Event getEvent() {
		return getArguments().getParcelable(BUNDLE_EVENT);
	}
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// Read once and kept final, so the click listeners below use this same event.
		final Event event = getEvent();
		
		ResizableImageView imageView = (ResizableImageView) ButterKnife.findById(view, R.id.resizableimageview_event);
		SystemUtils.loadImageIntoImageView(getActivity().getApplicationContext(), event.getImgSource(), imageView);
		
		TextView title = (TextView) ButterKnife.findById(view, R.id.textview_event_title);
		TextView date = (TextView) ButterKnife.findById(view, R.id.textview_event_date);
		TextView venueName = (TextView) ButterKnife.findById(view, R.id.textview_event_venue_name);
		TextView venueLocation = (TextView) ButterKnife.findById(view, R.id.textview_event_venue_location);
		TextView details =(TextView) ButterKnife.findById(view, R.id.textview_event_details);
		
		title.setText(event.getTitle());
		
        // TODO: Does this display the date correctly?
        SimpleDateFormat formatDate = new SimpleDateFormat("MMMM d, y, EEEE h:mm a", Locale.US);
        // The timestamp is read as milliseconds since the epoch and formatted with US month and
        // weekday names.
        date.setText(formatDate.format(new Date(event.getTimestamp())));
        
        // TODO Is this the correct venue name?
        venueName.setText(event.getVenueName());
        // TODO: Does this display the correct address?
        venueLocation.setText(event.getAddress().replace(", ", ",\n"));
        
        // Details are rendered as HTML; empty or null details hide the view entirely.
        if (!TextUtils.isEmpty(event.getDetails())) {
	        // TODO: How do we display details?
	        details.setText(Html.fromHtml(event.getDetails()));
        } else {
        	details.setVisibility(View.GONE);
        }
		
		// Ticketing button
		final TextView ticketing = (TextView) view.findViewById(R.id.textview_event_info);
		// An empty or null ticketing URL hides the button; the listener is still attached below,
		// but a GONE view takes no clicks.
		if (TextUtils.isEmpty(event.getTicketingUrl())) {
			ticketing.setVisibility(View.GONE);
		}
        
        ticketing.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// launch an activity with the given URL
				WebViewFragment fragment = WebViewFragment.newInstance(event.getTicketingUrl(), getString(R.string.event));
				// add, rather than replace, keeps this screen under the web view, and
				// addToBackStack lets Back remove the web view again.
				getActivity().getSupportFragmentManager().beginTransaction()
					.addToBackStack(null)
					.add(R.id.framelayout_fragment_container, fragment)
					.commit();
			}
		});
        
        // Website button
        final TextView website = (TextView) view.findViewById(R.id.textview_event_website);
        // Same rule as the ticketing button, applied to the event's own page URL.
        if (TextUtils.isEmpty(event.getItemUrl())) {
        	website.setVisibility(View.GONE);
        }
        
        website.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// launch an activity with the given URL
				WebViewFragment fragment = WebViewFragment.newInstance(event.getItemUrl(), getString(R.string.event));
				getActivity().getSupportFragmentManager().beginTransaction()
					.addToBackStack(null)
					.add(R.id.framelayout_fragment_container, fragment)
					.commit();
			}
		});
        
        // The whole address block is clickable and passes the raw address to openMapsActivity.
        view.findViewById(R.id.linearlayout_event_address).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openMapsActivity(event.getAddress());
			}
		});
		
		return view;
	}
	
	/**
	 * Builds a geo URI with 0,0 coordinates and the address as the q search term; Uri.encode
	 * escapes spaces and commas, so "a b, c" becomes a%20b%2C%20c.
	 */
	private void openMapsActivity(String address) {
		// build the intent
		String uri = String.format(Locale.US, "geo:0,0?q=%s", Uri.encode(address));
		
		// startActivity throws if no app can handle geo URIs.
		Intent intent = new Intent(Intent.ACTION_VIEW,  Uri.parse(uri));
		startActivity(intent);
	}

	/**
	 * Layout that the base class onCreateView inflates.
	 */
	@Override
	protected int getLayoutResource() {
		return R.layout.fragment_event;
	}
}
