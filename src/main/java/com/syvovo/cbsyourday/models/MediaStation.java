/*
 * Holds one media station's identity (name, image, id, schedule URL) and can fetch a live schedule
 * over HTTP. getSchedule queues a Volley request; its callbacks store the response in the schedule
 * field and send a local broadcast for success or failure. Callers then use isLive, which reads
 * that stored schedule, so isLive only reports true after a successful fetch has completed. Parcel
 * and JSON serialisation carry the four identity strings but never the fetched schedule.
 */
package com.syvovo.cbsyourday.models;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syvovo.cbsyourday.SyvoVoApplication;
import com.syvovo.cbsyourday.network.JSONUTF8Request;
import com.syvovo.cbsyourday.utils.JSONHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaStation implements Parcelable {

    public static final String BROADCAST_SCHEDULE_UPDATE_SUCCESS = "localbroadcast.schedule_update_success";
    public static final String BROADCAST_SCHEDULE_UPDATE_FAIL = "localbroadcast.schedule_update_fail";

    private String name,imageUrl,jalvilixId,scheduleUrl;
    /**
     * Filled only by the getSchedule response callback and cleared by its error callback. It is
     * not written to a parcel or JSON, so a copy rebuilt from either starts with no schedule.
     */
    private JSONObject schedule = null;

    //Constructor
    protected MediaStation(Parcel in) {
        this.name = in.readString();
        this.imageUrl = in.readString();
        this.jalvilixId = in.readString();
        this.scheduleUrl = in.readString();
    }

    public MediaStation(String jalvilixId) {
        this.imageUrl = "";
        this.name = "";
        this.jalvilixId = jalvilixId;
        this.scheduleUrl = "";
    }

    public MediaStation(JSONObject json) {
        this.imageUrl = JSONHelper.getString(json, "image_url");
        this.name = JSONHelper.getString(json, "name");
        this.jalvilixId = JSONHelper.getString(json, "jalvilix_id");

        // Without the key, scheduleUrl stays null, which makes getSchedule do nothing for this
        // station.
        if ( json.has("schedule_url") ) {
            this.scheduleUrl = JSONHelper.getString(json, "schedule_url");
        }
    }

    //Schedules
    public void getSchedule() {

        if ( scheduleUrl != null ) {
            //Min and Max Unix Timestamps
            long unixTime = System.currentTimeMillis() / 1000L;
            // Requests shows that begin within one day either side of now. For example, at
            // unixTime 1000000 the window is 913600 to 1086400.
            long minTime = unixTime - (60 * 60 * 24); //24 hours
            long maxTime = unixTime + (60 * 60 * 24); //24 hours

            try {
                //Update the schedule
                String url = scheduleUrl + "?filters[]=" + URLEncoder.encode("c_ts_begin_l:[" + minTime + " TO " + maxTime + "]", "utf-8") + "&count=100";
                JSONUTF8Request jsonRequest = new JSONUTF8Request(
                        Request.Method.GET,
                        url,
                        (JSONObject) null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // Stores the response before broadcasting, so any receiver that
                                // calls isLive on this station already sees the new schedule.
                                schedule = response;

                                Context context = SyvoVoApplication.getContext();
                                LocalBroadcastManager.getInstance(context).sendBroadcast(
                                        new Intent(BROADCAST_SCHEDULE_UPDATE_SUCCESS));

                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // A failed refresh discards any earlier schedule, so isLive
                                // returns false until a later request succeeds.
                                schedule = null;
                                Context context = SyvoVoApplication.getContext();
                                LocalBroadcastManager.getInstance(context).sendBroadcast(
                                        new Intent(BROADCAST_SCHEDULE_UPDATE_FAIL));

                                if ( error.networkResponse != null ) {
                                    if ( error.networkResponse.data != null )
                                        Log.v("SCHEDULE", "Error: " + new String(error.networkResponse.data));
                                    }

                            }
                        }
                );

                SyvoVoApplication.getQueue().add(jsonRequest);

            } catch (UnsupportedEncodingException e) {
                Log.v("SCHEDULE", "Error: " + e.getMessage());
            }
        }

    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("name",this.name);
            json.put("image_url",this.imageUrl);
            json.put("jalvilix_id",this.jalvilixId);
            // If a value is null, JSONObject.put removes the key instead of storing it, so a null
            // scheduleUrl is simply omitted. Reparsing that JSON then leaves scheduleUrl null
            // again.
            json.put("schedule_url",this.scheduleUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    //Gets
    public String getName() {return name;}
    public String getImageUrl() {return imageUrl;}
    public String getJalvilixId() {return jalvilixId;}

    /**
     * Returns true when any show in the stored "docs" array strictly contains the current second.
     * A show with begin 100 and end 200 counts as live at 150 but not at exactly 100 or 200. If
     * the schedule is missing or malformed, the result is false.
     */
    public Boolean isLive() {
        if ( schedule != null ) {
            try {
                JSONArray shows = schedule.getJSONArray("docs");

                for (int i=0; i<shows.length(); i++) {
                    JSONObject show = shows.getJSONObject(i);

                    long unixTime = System.currentTimeMillis() / 1000L;
                    long minTime = show.getLong("c_ts_begin_l");
                    long maxTime = show.getLong("c_ts_end_l");

                    // Both bounds are exclusive, so a show is not live at exactly its begin or end
                    // timestamp.
                    if ( (unixTime > minTime) && (unixTime < maxTime ) ) {
                        return true;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return false;
    }

    //Parcelable Adherence
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Subclasses append their own fields after these four, so this order and the Parcel
        // constructor must change together.
        dest.writeString(this.name);
        dest.writeString(this.imageUrl);
        dest.writeString(this.jalvilixId);
        dest.writeString(this.scheduleUrl);
    }

    public static final Creator<MediaStation> CREATOR = new Creator<MediaStation>() {
        @Override
        public MediaStation createFromParcel(Parcel in) {
            return new MediaStation(in);
        }

        @Override
        public MediaStation[] newArray(int size) {
            return new MediaStation[size];
        }
    };

    /**
     * Identity is the name alone; stations with the same name are equal whatever their jalvilixId.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // The classes must match exactly, so a RadioStation and a VideoStation with the same name
        // are never equal.
        if (getClass() != obj.getClass())
            return false;
        MediaStation other = (MediaStation) obj;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "MediaStation{" +
                "name='" + name + ", " +
                "imageUrl=" + imageUrl + ", " +
                "jalvilixId=" + jalvilixId + ", " +
                "scheduleUrl=" + scheduleUrl +
                '}';
    }
}
