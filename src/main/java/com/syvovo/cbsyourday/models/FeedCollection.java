/*
 * Groups feeds read from JSON under a named collection that has an order and an item class. Its
 * constructor builds each Feed and stamps it with the collection's flow type, order and name, so
 * each feed can later be sorted or displayed apart from the collection. Collections sort by
 * ascending order through compareTo. For Parcelable, the fields are written and read in the same
 * order, and the feeds go through Feed.CREATOR.
 */
package com.syvovo.cbsyourday.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.syvovo.cbsyourday.network.Flow;
import com.syvovo.cbsyourday.utils.JSONHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedCollection implements Parcelable, Comparable<FeedCollection> {

	//////////////////////////////////////////////////////////////////////
	// private fields
	
	private String menuImageName;
	private String itemClass;
	private String name;
	private int order;
	/**
	 * The list starts non-null so that a missing "feeds" array gives an empty list, and so that
	 * the Parcel constructor has a list for readTypedList to fill.
	 */
	private ArrayList<Feed> feeds = new ArrayList<Feed>();
	
	//////////////////////////////////////////////////////////////////////
	// constructors
	
	public FeedCollection(JSONObject json) {
		this.menuImageName = JSONHelper.getString(json,"menu_image_name");
		this.itemClass = JSONHelper.getString(json, "item_class");
		this.name = JSONHelper.getString(json, "name");
		this.order = JSONHelper.getInt(json, "order");
		
		JSONArray arrFeeds = JSONHelper.getJSONArray(json, "feeds");
		if (arrFeeds != null) {
			this.feeds = new ArrayList<Feed>();
			for (int i = 0; i < arrFeeds.length(); ++i) {
				try {
					Feed feed = new Feed(arrFeeds.getJSONObject(i));
					// The item class string is converted for each feed, which gives the same value
					// that getFlowType returns for the collection.
					feed.setParentFlowType(Flow.FlowType.itemClassStringToFlowType(this.itemClass));
					feed.setParentOrder(this.order);
					feed.setParentName(this.name);
					this.feeds.add(feed);
				} catch (JSONException e) {
					// A feed that throws JSONException is logged and left out, and the remaining
					// feeds are still added.
					e.printStackTrace();
				}
			}
		}
	}

	//////////////////////////////////////////////////////////////////////
	// getters/setters
	
	public String getMenuImageName() {
		return menuImageName;
	}

	public String getItemClass() {
		return itemClass;
	}

	public String getName() {
		return name;
	}

	public int getOrder() {
		return order;
	}

	public ArrayList<Feed> getFeeds() {
		return feeds;
	}
	
	public Flow.FlowType getFlowType() {
		return Flow.FlowType.itemClassStringToFlowType(this.itemClass);
	}

	//////////////////////////////////////////////////////////////////////
	// comparison

	@Override
	public int compareTo(FeedCollection another) {
		// Uses comparisons rather than subtraction. For example, orders 2 and 5 give -1, and equal
		// orders give 0.
		if (this.order > another.getOrder()) return 1; 
		if (this.order == another.getOrder()) return 0; 
		return -1;  
	}
	
	//////////////////////////////////////////////////////////////////////
	// Parcelable Methods
	
	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<FeedCollection> CREATOR = new Parcelable.Creator<FeedCollection>() {
		public FeedCollection createFromParcel(Parcel in) {
	        return new FeedCollection(in);
	    }

	    public FeedCollection[] newArray(int size) {
	        return new FeedCollection[size];
	    }
	};

	private FeedCollection(Parcel in) {
		menuImageName = in.readString();
		itemClass = in.readString();
		name = in.readString();
		order = in.readInt();
		// The field initializer has already run, so readTypedList fills the existing empty list.
		// Feed.CREATOR restores each feed's parent fields from the parcel, so the constructor's
		// stamping is not repeated.
		in.readTypedList(feeds, Feed.CREATOR);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(menuImageName);
		dest.writeString(itemClass);
		dest.writeString(name);
		dest.writeInt(order);
		// The feeds must be written last, because the Parcel constructor reads them after the
		// order.
		dest.writeTypedList(feeds);
	}

}
