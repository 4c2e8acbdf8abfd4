/*
 * Represents one event in the flow, built from a JSON listing or a Parcel and shown as a row with
 * image, title, venue and a formatted time. generatePreview inflates the row and stores an
 * EventViewHolder in its tag, which setPreviewValues reads back to bind the fields. Events sort by
 * start time through compareTo, while equals and hashCode compare the content fields; the
 * date-display flag takes part in neither and is set by the caller before binding.
 */
package com.syvovo.cbsyourday.models.flow;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvovo.cbsyourday.R;
import com.syvovo.cbsyourday.network.Flow;
import com.syvovo.cbsyourday.utils.JSONHelper;
import com.syvovo.cbsyourday.utils.SystemUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Event extends FlowItem implements Comparable<Event>, Parcelable{

    /**
     * Public, so code outside this class can reach the bound child views of an event row.
     */
    public static class EventViewHolder {
        public TextView titleView;
        public TextView venueView;
        public TextView dateView;
        public ImageView imageView;
    }

    private String title;
    private String itemUrl;
    private String imgSource;
    private String venueName;
    private String address;
    private String ticketingUrl;
    private String details;
    private long timestamp;

    /**
     * When true the row shows the full date plus weekday and time; when false it shows only the
     * time.
     */
    private boolean isShowingDate = true;

    /**
     * Field order must mirror writeToParcel exactly, including the trailing byte for the date
     * flag.
     */
    private Event(Parcel parcel){
        title = parcel.readString();
        itemUrl = parcel.readString();
        imgSource = parcel.readString();
        venueName = parcel.readString();
        address = parcel.readString();
        details = parcel.readString();
        ticketingUrl = parcel.readString();
        timestamp = parcel.readLong();
        isShowingDate = parcel.readByte() != 0;
    }

    public Event(JSONObject jsonObject){
        title = JSONHelper.getString(jsonObject, "title");
        itemUrl = JSONHelper.getString(jsonObject, "permalink");
        imgSource = JSONHelper.getString(jsonObject, "thumbnail");
        venueName = JSONHelper.getString(jsonObject, "venue");
        address = JSONHelper.getString(jsonObject, "address");
        // Start time arrives in seconds and is stored in milliseconds, e.g. 1500000000 becomes
        // 1500000000000.
        timestamp = 1000 * JSONHelper.getLong(jsonObject, "isoStartTime");

        // Only the first performer bio is used
        JSONArray perfBios = JSONHelper.getJSONArray(jsonObject, "perf_bios");
        if(perfBios != null && perfBios.length() > 0){
            try {
                JSONObject group = perfBios.getJSONObject(0);
                details = JSONHelper.getString(group, "bio");
            } catch(JSONException e){
                // A malformed first bio only logs the error and leaves details null instead of
                // failing the whole event.
                e.printStackTrace();
            }
        }

        // Only the first link is used
        JSONArray links = JSONHelper.getJSONArray(jsonObject, "links");
        if(links != null && links.length() > 0){
            try{
                JSONObject linkPack = links.getJSONObject(0);
                ticketingUrl = JSONHelper.getString(linkPack, "url");
            } catch(JSONException e){
                // A malformed first link only logs the error and leaves ticketingUrl null.
                e.printStackTrace();
            }
        }
    }

    @Override
    public View generatePreview(LayoutInflater inflater, ViewGroup parent){
        View view = inflater.inflate(R.layout.flow_event, parent, false);
        EventViewHolder viewHolder = new EventViewHolder();

        viewHolder.imageView = (ImageView)view.findViewById(R.id.imageview_flow_event);
        viewHolder.titleView = (TextView)view.findViewById(R.id.textview_flow_title);
        viewHolder.dateView = (TextView)view.findViewById(R.id.textview_flow_date);
        viewHolder.venueView = (TextView)view.findViewById(R.id.textview_flow_venue);

        view.setTag(viewHolder);

        return view;
    }

    @Override
    public void setPreviewValues(View view){
        EventViewHolder viewHolder = (EventViewHolder)view.getTag();
        // Loads through getImgSource, so the stored thumbnail gets an https: scheme prefixed.
        SystemUtils.loadImageIntoImageView(view.getContext(), this.getImgSource(), viewHolder.imageView);
        viewHolder.titleView.setText(title);

        // SimpleDateFormat uses the device's default time zone, so the same timestamp can read
        // differently on devices in other zones.
        Date date = new Date(timestamp);
        if(isShowingDate){
            // Builds two lines, the full date and then the weekday with time, joined by a newline;
            // Locale.US keeps English month and day names whatever the device language.
            SimpleDateFormat format1 = new SimpleDateFormat("MMMM d, yyyy", Locale.US);
            SimpleDateFormat format2 = new SimpleDateFormat("EEEE, h:mm a", Locale.US);
            String dateString = String.format(Locale.US, "%s\n%s", format1.format(date), format2.format(date));
            viewHolder.dateView.setText(dateString);
        } else {
            // Time only, such as 7:30 PM.
            SimpleDateFormat format2 = new SimpleDateFormat("h:mm a", Locale.US);
            String dateString = String.format(Locale.US, "%s", format2.format(date));
            viewHolder.dateView.setText(dateString);
        }
        viewHolder.venueView.setText(venueName);
    }

    public String getTitle(){
        return title;
    }

    public String getItemUrl(){
        return "http://" + itemUrl;
    }

    public String getImgSource(){
        return "https:" + imgSource;
    }

    public String getVenueName(){
        return venueName;
    }

    public long getTimestamp(){
        return timestamp;
    }

    @Override
    public Flow.FlowType getFlowType() {
        return Flow.FlowType.EVENT;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(title);
        parcel.writeString(itemUrl);
        parcel.writeString(imgSource);
        parcel.writeString(venueName);
        parcel.writeString(address);
        parcel.writeString(details);
        parcel.writeString(ticketingUrl);
        parcel.writeLong(timestamp);
        parcel.writeByte((byte) (isShowingDate ? 1 : 0));
    }

    public String getAddress() {
        return address;
    }

    public String getDetails() {
        return details;
    }

    public String getTicketingUrl() {
        return ticketingUrl;
    }

    public void setShowingDate(boolean isShowingDate) {
        this.isShowingDate = isShowingDate;
    }

    /**
     * Mixes the same fields that equals compares, seeded from the superclass hash, with 31 as the
     * multiplier; isShowingDate is left out, so toggling it does not change the hash.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((address == null) ? 0 : address.hashCode());
        result = prime * result + ((details == null) ? 0 : details.hashCode());
        result = prime * result + ((imgSource == null) ? 0 : imgSource.hashCode());
        result = prime * result + ((itemUrl == null) ? 0 : itemUrl.hashCode());
        result = prime * result
                + ((ticketingUrl == null) ? 0 : ticketingUrl.hashCode());
        // Folds the 64-bit timestamp into an int by XOR of its high and low halves.
        result = prime * result + (int) (timestamp ^ (timestamp >>> 32));
        result = prime * result + ((title == null) ? 0 : title.hashCode());
        result = prime * result
                + ((venueName == null) ? 0 : venueName.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // The superclass must agree before any Event field is compared.
        if (!super.equals(obj))
            return false;
        // Exact class match, so an instance of a subclass never equals a plain Event.
        if (getClass() != obj.getClass())
            return false;
        Event other = (Event) obj;
        if (address == null) {
            if (other.address != null)
                return false;
        } else if (!address.equals(other.address))
            return false;
        if (details == null) {
            if (other.details != null)
                return false;
        } else if (!details.equals(other.details))
            return false;
        if (imgSource == null) {
            if (other.imgSource != null)
                return false;
        } else if (!imgSource.equals(other.imgSource))
            return false;
        if (itemUrl == null) {
            if (other.itemUrl != null)
                return false;
        } else if (!itemUrl.equals(other.itemUrl))
            return false;
        if (ticketingUrl == null) {
            if (other.ticketingUrl != null)
                return false;
        } else if (!ticketingUrl.equals(other.ticketingUrl))
            return false;
        // Timestamps compare by value, and every String field treats two nulls as equal.
        if (timestamp != other.timestamp)
            return false;
        if (title == null) {
            if (other.title != null)
                return false;
        } else if (!title.equals(other.title))
            return false;
        if (venueName == null) {
            if (other.venueName != null)
                return false;
        } else if (!venueName.equals(other.venueName))
            return false;
        return true;
    }

    /**
     * Orders by start time ascending; equal times return 0 even when other fields differ, so
     * different events at the same time sort as ties. Comparing instead of subtracting avoids
     * overflow when a long difference would be cast to int.
     */
    public int compareTo(Event other) {
        if(timestamp < other.timestamp){
            return -1;
        } else if(timestamp > other.timestamp){
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Rebuilds Events from a parcel through the private constructor.
     */
    public static final Creator<Event> CREATOR = new Creator<Event>() {
        public Event createFromParcel(Parcel parcel) {
            return new Event(parcel);
        }

        public Event[] newArray(int size) {
            return new Event[size];
        }
    };
}
