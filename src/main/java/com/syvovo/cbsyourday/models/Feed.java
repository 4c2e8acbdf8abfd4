/*
 * Represents one feed read from JSON, with a flow identifier built from the feed's api_id, and
 * Parcelable so it can be passed inside Android Bundles or Intents. FeedCollection's constructor
 * fills in the parent name, order and flow type after a Feed is built, and these fields are not
 * read from the feed's own JSON. compareTo sorts by the phone or tablet home order, chosen from
 * SyvoVoApplication.isTablet() at the time of each comparison. writeToParcel and the private
 * Parcel constructor must handle the fields in the same order.
 */
package com.syvovo.cbsyourday.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.syvovo.cbsyourday.SyvoVoApplication;
import com.syvovo.cbsyourday.network.Flow;
import com.syvovo.cbsyourday.utils.JSONHelper;
import com.syvovo.cbsyourday.utils.SystemUtils;

import org.json.JSONObject;

public class Feed implements Parcelable, Comparable<Feed> {

	//////////////////////////////////////////////////////////////////////
	// private fields
	
	private boolean featured;
	private boolean isDefault;
	private String name;
	private String flowId;
	private int homeOrderPhone;
	private int homeOrderTablet;
	private String parentName;
	private int parentOrder;
	private Flow.FlowType parentFlowType;

	//////////////////////////////////////////////////////////////////////
	// constructors
	
	public Feed(JSONObject json) {
		// Only an integer value of exactly 1 counts as true, so 0 or 2 both give false.
		this.featured = JSONHelper.getInt(json,"featured") == 1;
		this.isDefault = JSONHelper.getInt(json,"default") == 1;
		this.name = JSONHelper.getString(json, "name");

		// The formatted api_id gets "-lead" appended for featured feeds. For example, if the
		// identifier formats to "sports", a featured feed's flowId is "sports-lead".
		StringBuilder flowId = new StringBuilder();
		flowId.append(SystemUtils.formatFlowNameIdentifier(JSONHelper.getString(json, "api_id")));
		if (this.featured) {
			flowId.append("-lead");
		}
		this.flowId = flowId.toString();

		// The parent fields are not set here and stay null or 0 until FeedCollection calls the
		// setters.
		this.homeOrderTablet = JSONHelper.getInt(json, "home_order_tablet");
		this.homeOrderPhone = JSONHelper.getInt(json, "home_order_phone");
	}
	
	//////////////////////////////////////////////////////////////////////
	// getters / setters

	public boolean isFeatured() {
		return featured;
	}

	public boolean isDefault() {
		return isDefault;
	}

	public String getName() {
		return name;
	}

	public String getFlowId() {
		return flowId;
	}

	public int getHomeOrderTablet() {
		return homeOrderTablet;
	}

	public int getHomeOrderPhone() {
		return homeOrderPhone;
	}

	public String getParentName() {
		return parentName;
	}

	public void setParentName(String parentName) {
		this.parentName = parentName;
	}

	public int getParentOrder() {
		return parentOrder;
	}

	public void setParentOrder(int parentOrder) {
		this.parentOrder = parentOrder;
	}

	public Flow.FlowType getParentFlowType() {
		return parentFlowType;
	}

	public void setParentFlowType(Flow.FlowType itemClass) {
		this.parentFlowType = itemClass;
	}

	//////////////////////////////////////////////////////////////////////
	// comparison

	@Override
	public int compareTo(Feed another) {
		// The result is the difference of the two orders. For example, orders 3 and 7 give -4, so
		// this feed sorts first.
		if (SyvoVoApplication.isTablet()) {
			return this.homeOrderTablet - another.getHomeOrderTablet();
		} else {
			return this.homeOrderPhone - another.getHomeOrderPhone();
		}
	}
	
	//////////////////////////////////////////////////////////////////////
	// Object override methods

	@Override
	public int hashCode() {
		// Hashes exactly the fields equals compares, so the parent name, order and flow type do
		// not affect equality. 1231 and 1237 are the hash values that Boolean uses for true and
		// false.
		final int prime = 31;
		int result = 1;
		result = prime * result + (featured ? 1231 : 1237);
		result = prime * result + ((flowId == null) ? 0 : flowId.hashCode());
		result = prime * result + homeOrderPhone;
		result = prime * result + homeOrderTablet;
		result = prime * result + (isDefault ? 1231 : 1237);
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		// Feeds with identical data under different parent collections compare as equal here,
		// because the parent fields are ignored.
		Feed other = (Feed) obj;
		if (featured != other.featured)
			return false;
		if (flowId == null) {
			if (other.flowId != null)
				return false;
		} else if (!flowId.equals(other.flowId))
			return false;
		if (homeOrderPhone != other.homeOrderPhone)
			return false;
		if (homeOrderTablet != other.homeOrderTablet)
			return false;
		if (isDefault != other.isDefault)
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "Feed [name=" + name + ", flowId=" + flowId + "]";
	}
	
	//////////////////////////////////////////////////////////////////////
	// Parcelable Methods
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Android looks up this static field by name to rebuild a Feed, and its Feed objects come from
	 * the private Parcel constructor.
	 */
	public static final Parcelable.Creator<Feed> CREATOR = new Parcelable.Creator<Feed>() {
		public Feed createFromParcel(Parcel in) {
	        return new Feed(in);
	    }

	    public Feed[] newArray(int size) {
	        return new Feed[size];
	    }
	};

	/**
	 * Reads the fields in the exact order writeToParcel writes them, with each boolean stored as
	 * one byte and the enum stored as a Serializable. Changing the order on only one side would
	 * shift every later field.
	 */
	private Feed(Parcel in) {
		featured = in.readByte() != 0;
		isDefault = in.readByte() != 0;
		name = in.readString();
		flowId = in.readString();
		homeOrderPhone = in.readInt();
		homeOrderTablet = in.readInt();
		parentName = in.readString();
		parentOrder = in.readInt();
		parentFlowType = (Flow.FlowType) in.readSerializable();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeByte((byte) (featured ? 1 : 0));
		dest.writeByte((byte) (isDefault ? 1 : 0));
		dest.writeString(name);
		dest.writeString(flowId);
		dest.writeInt(homeOrderPhone);
		dest.writeInt(homeOrderTablet);
		dest.writeString(parentName);
		dest.writeInt(parentOrder);
		dest.writeSerializable(parentFlowType);
	}

}
